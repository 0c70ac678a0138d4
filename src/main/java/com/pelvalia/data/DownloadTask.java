/*
 * A single named HTTP POST that runs on its own thread and reports its progress in two ways. State
 * changes go to Observers immediately, on the thread that makes them. The response or exception
 * goes to a ResponseHandler on the thread that created the task. States move from CREATED to
 * PENDING when an observer is added, to EXECUTING when run starts, and end in COMPLETE, ERROR or
 * CANCELLED. download only starts a thread while the task is PENDING, so the task must have an
 * observer first.
 */
package com.pelvalia.data;

import android.os.Handler;
import android.os.Message;

import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Util;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;

public class DownloadTask extends Observable implements Runnable, HttpManager.ResponseHandler {

    private static final String             TAG             = DownloadTask.class.getPackage().getName() + "."
                                                                    + DownloadTask.class.getSimpleName();

    public static final String              SCHEME_HTTP     = "http";
    public static final String              SCHEME_HTTPS    = "https";

    public static final int                 CREATED         = 0;
    public static final int                 PENDING         = 1;
    public static final int                 EXECUTING       = 2;
    public static final int                 COMPLETE        = 3;
    public static final int                 CANCELLED       = 4;
    public static final int                 ERROR           = 5;

    private static final int                MESSAGE_RESPONSE = 0;
    private static final int                MESSAGE_EXCEPTION = 1;
    private static String[]                 sStateStrings   = null;

    public final String                     name;
    public String                           host            = "dev.service.example";
    /**
     * Host, port and scheme make up the HttpHost the post is sent to; callers can change them
     * before download.
     */
    public int                              port            = 443;
    public String                           scheme          = "https";
    public HttpPost                         post            = null;
    
    private int                             mState;
    private Thread                          mEngine;
    
    private HttpManager.ResponseHandler     handler;
    private Handler                         mUiThreadCallback;
    /**
     * Lock that stops setHandler from swapping the handler while a message is being delivered.
     */
    private Object                          mSyncHandler    = new Object();

    public DownloadTask(String name) {
        super();

        this.name = name;
        // A Handler built without a Looper binds to the constructing thread, so the task must be
        // created on a thread that has a Looper for handler callbacks to arrive there.
        mUiThreadCallback = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (handler!=null) {
                    synchronized (mSyncHandler) {
                        if (msg.what == MESSAGE_RESPONSE) {
                            try {
                                // If the handler's own response processing throws an IOException,
                                // that exception is given back to the same handler.
                                handler.handleResponse((String)msg.obj);
                            } catch (IOException e) {
                                Util.error(TAG, "IOException on respondse from task " + name + " [" + mState + "]", e);
                                handler.handleException(e);
                            }
                        } else if (msg.what == MESSAGE_EXCEPTION) {
                            handler.handleException((Exception) msg.obj);
                        }
                    }
                }
            }
        };

        // No observers exist yet, so this notification reaches nobody.
        stateChanged(CREATED);
    }

    public int getState() {
        return mState;
    }

    public void setHandler(HttpManager.ResponseHandler handler) {
        synchronized (mSyncHandler) {
            this.handler = handler;
        }
    }
    
    public HttpManager.ResponseHandler getHandler() {
    	return this.handler;
    }

    public void cancel() {
        if (mEngine != null) {
            // mEngine is cleared before interrupting, so a second cancel does not interrupt again.
            // CANCELLED is set even when no thread was ever started.
            Thread interrupter = mEngine;
            mEngine = null;
            interrupter.interrupt();
        }

        stateChanged(CANCELLED);
    }

    public void download() {
    	// A task without a post fails at once; a task in any state other than PENDING is left
    	// alone.
    	if (post == null) {
    		stateChanged(ERROR);
    	} else if (mState == PENDING) {
    		mEngine = new Thread(this, name);
    		mEngine.start();
    	}
    }

    @Override
    public void run() {
        // A task cancelled between download and the start of its thread stays cancelled and
        // reports nothing.
        if (mState == PENDING) {
            stateChanged(EXECUTING);

            HttpHost httpHost = new HttpHost(host, port, scheme);
            try {
                HttpManager.executeRequest(httpHost, post, this);
            } catch (IOException e) {
            	Util.error(TAG, "There was a problem while requesting server", e);
            	// The handler receives an HttpResponseException with status -2 and an empty
            	// message.
            	handleException(new HttpResponseException(-2, ""));
                stateChanged(ERROR);
            }
        }
    }

    private void stateChanged(int state) {
        mState = state;

        setChanged();
        notifyObservers();
    }

    @Override
    public synchronized void addObserver(Observer observer) {
        super.addObserver(observer);

        // Each added observer resets the state to PENDING and notifies every observer, including
        // earlier ones.
        stateChanged(PENDING);
    }

    @Override
    public void handleException(Exception e) {
        stateChanged(ERROR);
        if (handler!=null) {
            Message msg = new Message();
            msg.what = MESSAGE_EXCEPTION;
            msg.obj = e;
            
            mUiThreadCallback.sendMessage(msg);
        }
    }

    @Override
    public void handleResponse(String response) throws IOException {
        // Observers learn of COMPLETE on the calling thread before the handler receives the
        // response on the creating thread, so DownloadManager may start the next task first.
        stateChanged(COMPLETE);
        if (handler!=null) {
            Message msg = new Message();
            msg.what = MESSAGE_RESPONSE;
            msg.obj = response;
            
            mUiThreadCallback.sendMessage(msg);
        }
    }
}
