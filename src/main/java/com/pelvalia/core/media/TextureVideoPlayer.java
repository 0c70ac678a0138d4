/*
 * Drives a native video decoder that renders into a texture; the handle from nativeInit is passed
 * to every native call. open closes any previous stream, opens the path as a local file or else
 * fetches it over HTTP, hands the stream to native code and leaves the player paused. play then
 * starts decodeRunnable on a dedicated HandlerThread, which decodes one step under the instance
 * lock and reposts itself while playing is true. destroy clears playing and the handle under the
 * same lock, then posts stream closing and looper shutdown to the decode thread.
 */
package com.pelvalia.core.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TextureVideoPlayer
{
	private static final String TAG = TextureVideoPlayer.class.getSimpleName();
	
	private Handler decodeHandler;
	InputStream stream;

	static {
		System.loadLibrary("core");
	}
	
	private native long nativeInit();
	private native void nativePlay(long handle);
	private native void nativeSuspend(long handle);
	private native void nativeDecode(long handle);        
	private native void nativePause(long handle);
    private native boolean nativeUploadTexture(long handle);
    private native boolean nativeActivateTexture(long handle);
	private native boolean nativeIsDone(long handle);
    private native boolean nativeIsPrefetching(long handle);
	private native void nativeOpen(long handle, InputStream stream) throws IllegalStateException;
	private native void nativeDestroy(long handle);
	private native long nativeGetWidth(long handle);
	private native long nativeGetHeight(long handle);
	private native float nativeGetMaxU(long handle);
	private native float nativeGetMaxV(long handle);
    private native long nativeGetCurrentMediaTime(long handle);
    private native boolean nativeIsTextureReady(long handle);
	private static native void nativeDestroyAll();

	/**
	 * -1 until nativeInit returns, and -1 again after destroy.
	 */
	private long handle = -1;

	private String streamPath;
	
	private volatile boolean playing = false;
	private boolean isOpeningStream = false;

	public TextureVideoPlayer()
	{
		handle = nativeInit();

		// Decoding runs on its own looper thread; decodeHandler is set once its looper is ready.
		HandlerThread decodeThread = new HandlerThread("DecodingThread");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	public void destroy() {
		synchronized (this) {
			playing = false;
			// The handle is copied and reset under the lock, so a decode step that enters
			// afterwards sees playing false and returns before using it.
			long copyHandle = handle;
			handle = -1;
			nativeDestroy(copyHandle);
		}

		// Posted to the decode thread so the stream closes after any decode step already queued;
		// quitting the looper then ends that thread.
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				closeStream(stream);                
				decodeHandler.getLooper().quit();
			}
		});

	}

	public void play()
	{
        if (!isOpeningStream) {
		    nativePlay(handle);
        }
		playing = true;
        // Removing the callback first keeps repeated play calls from queuing a second decode loop.
        decodeHandler.removeCallbacks(decodeRunnable);
		decodeHandler.post(decodeRunnable);			
	}

	public void suspend()
	{
		nativeSuspend(handle);
		playing = false;
	}
    
	public void pause()
	{        
		nativePause(handle);
		playing = false;
	}

    /**
     * Reopens the last path and plays it; failures are printed and not rethrown.
     */
    public void restart()
    {
        try {
            open(streamPath);
            play();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public boolean isDone()
	{        
		return nativeIsDone(handle);
	}

    public boolean isPrefetching()
    {
        return nativeIsPrefetching(handle);
    }
     
    public boolean uploadTexture()
    {                
        return nativeUploadTexture(handle);    
    }
    
    public boolean activateTexture()
    {        
        return nativeActivateTexture(handle);    
    }

    public boolean isTextureReady()
    {
        return nativeIsTextureReady(handle);
    }

	// Keeps decoding on the decode thread while playing
	private Runnable decodeRunnable = new Runnable() {
		public void run() {
			synchronized (TextureVideoPlayer.this) {
				if (!playing)
				{
					return;
				}
				nativeDecode(handle);
			}
			// Reposted outside the lock. Once playing is false, the next run returns without
			// reposting, and only play starts the loop again.
			decodeHandler.post(this);
		}
	};
	
	public void open(String path) throws Exception
	{
        synchronized (this) {
            playing = false;
            // Stops decoding and closes the old stream under the lock, so no decode step runs
            // against it.
            closeStream(stream);
        }
		streamPath = path;
		Log.d(TAG, "java TextureVideoPlayer::open() open file:" + path);
		try {
		    FileInputStream in = new FileInputStream(streamPath);
		    stream = in;
		} catch (FileNotFoundException e)
		{
			// Not a local file
			
			try {
				// A FileNotFoundException makes the path be treated as a URI and fetched with HTTP
				// GET; a malformed URI or an IOException propagates to the caller.
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(streamPath));
				HttpResponse response = client.execute(request);
				stream = response.getEntity().getContent();
			}
			catch (IOException ex)
			{				
				throw ex;
			}
		}
		
		nativeOpen(handle, stream);
        
		// Leaves the newly opened stream paused until play is called.
		pause();
	}        
    	
	public long getWidth()
	{
		return nativeGetWidth(handle);
	}

	public long getHeight()
	{
		return nativeGetHeight(handle);
	}

	public float getMaxU()
	{
		return nativeGetMaxU(handle);
	}

	public float getMaxV()
	{
		return nativeGetMaxV(handle);
	}
    	
	public long getCurrentMediaTime()
	{
		return nativeGetCurrentMediaTime(handle);
	}

	public static void closeStream(Closeable stream)
	{
		// Null is ignored, and a failed close is only logged.
		if (stream != null)
		{
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close stream", e);
			}
		}
	}
}
