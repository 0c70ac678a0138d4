/*
 * Buffers events in memory and sends them to the server in batches as one JSON array. add queues
 * an event while active and tries to post straight away. An unforced post needs 30 seconds since
 * the last successful post and at least 50 waiting events. The delayed handler message forces a
 * post of whatever is queued. While a PostTask runs, the batch sits in mEventsPosted; it is
 * dropped on a non-null response or re-queued on failure.
 */
package com.pelvalia.data.event;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONStringer;

public class EventsManager
{
	private static final String TAG = Logger.generateTAG(EventsManager.class);
	
	private static final String EVENTS_URL = "/stream/api/events/";
	
	private static EventsManager sInstance = null;
	
	/**
	 * Queue size an unforced post needs.
	 */
	private static final long POST_MIN_EVENTS = 50;
	private static final long POST_INTERVAL = 30 * 1000;
	private static final long POST_MAX_IDLE = POST_INTERVAL;
	
	private ArrayList<Event> mEvents = new ArrayList<Event>();
	/**
	 * Batch owned by the running PostTask, kept so a failed post can be re-queued.
	 */
	private ArrayList<Event> mEventsPosted;
	private PostTask mTask;
	/**
	 * Time of the last successful post. It is 0 until then, so the first unforced check always
	 * passes the interval test.
	 */
	private long mLastPost;
	private boolean mActive;
		
	private static final int POST_MESSAGE = 0;
	
	/**
	 * A Handler built with no Looper argument binds to the thread that creates the singleton, and
	 * its message forces a post.
	 */
	private Handler mPostLoop = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			postEvents(true);
		}
	};
	
	public static EventsManager getInstance() {
		// Created lazily on first call.
		if(sInstance == null) sInstance = new EventsManager();
		return sInstance;
	}
	
	public void add(short code, String layerName)
	{
		if (mActive)
		{
			Event event = new Event(code, layerName);
			add(event);
		}
	}

	public void add(short code, String layerName, String poiId, int distance)
	{
		if (mActive)
		{
			Event event = new Event(code, layerName, poiId, distance);
			add(event);
		}
	}
	
	public void add(short code, String layerName, String poiId, int distance, String action)
	{
		if (mActive)
		{
			Event event = new Event(code, layerName, poiId, distance, action);
			add(event);
		}
	}
	
	public void add(Event event)
	{
		if (mActive)
		{
			synchronized (mEvents)
			{
				mEvents.add(event);
				// Each add cancels the pending forced post. If no post starts now, it schedules
				// another 30 seconds later, so the queue is flushed 30 seconds after the last add
				// that did not post.
				mPostLoop.removeMessages(POST_MESSAGE);
				
				if (!postEvents())
				{
					mPostLoop.sendEmptyMessageDelayed(POST_MESSAGE, POST_INTERVAL);
				}
			}
		}
	}
	
	public void setActive(boolean active)
	{
		this.mActive = active;
	}

	public boolean isActive()
	{
		return mActive;
	}
	
	public boolean postEvents()
	{
		return postEvents(false);
	}
	
	public boolean postEvents(boolean force)
	{
		boolean posted = false;
		
		if (force || System.currentTimeMillis() - mLastPost >= POST_INTERVAL)
		{
			synchronized (mEvents)
			{
				// Needs a non-empty queue, plus either force or at least 50 events, and no
				// PostTask still running. With 10 queued events, an unforced call does nothing
				// while a forced one sends all 10.
				if (!mEvents.isEmpty() && (force || mEvents.size() >= POST_MIN_EVENTS)
						&& (mTask == null || mTask.isCancelled() || mTask.getStatus() == AsyncTask.Status.FINISHED))
				{
					mTask = new PostTask();

					// The list is swapped rather than copied, so later adds go to a fresh list
					// while the task sends the old one.
					mEventsPosted = mEvents;
					mEvents = new ArrayList<Event>();

					Event[] events = new Event[mEventsPosted.size()];
					mEventsPosted.toArray(events);

					mTask.execute(events);
					posted = true;
				}
			}
		}
		
		return posted;
	}
	
	
	private void _restore()
	{
		// The failed batch is appended after any events added meanwhile.
		if (mEventsPosted != null)
			mEvents.addAll(mEventsPosted);
	}

	private void _clear()
	{
		mEventsPosted = null;
	}
	
	private class PostTask extends AsyncTask<Event, Void, String> implements HttpManager.ResponseHandler
	{
		private String mResponse = null;
		
		@Override
		protected String doInBackground(Event... params)
		{
			try
			{
				// One open array collects every event object before it is closed and sent.
				JSONStringer eventStringer = new JSONStringer().array();
				
				for (Event event : params)
				{
					event.generateJSONString(eventStringer);
				}
				
				eventStringer.endArray();

				HttpPost post = new HttpPost(EVENTS_URL);
				post.setEntity(new StringEntity(eventStringer.toString()));
				HttpHost host = new HttpHost("content.arbrowser.example");

				// The reply arrives through handleResponse or handleException, which set
				// mResponse.
				HttpManager.executeRequest(host, post, this);
			}
			catch (JSONException e)
			{}
			catch (UnsupportedEncodingException e)
			{}
			catch (IOException e)
			{}
			
			return mResponse;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			// null covers every caught exception and a handled error; the batch goes back into the
			// queue for a later post.
			if (result == null)
				_restore();
			else
			{
				_clear();
				// mLastPost changes only on success, so failures do not delay the next attempt.
				mLastPost = System.currentTimeMillis();
			}
		}

		@Override
		public void handleException(Exception e)
		{
			mResponse = null;
		}

		@Override
		public void handleResponse(String response) throws IOException
		{
			mResponse = response;
		}
		
	}
}
