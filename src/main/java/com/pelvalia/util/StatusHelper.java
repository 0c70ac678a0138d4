/*
 * Holds a status text, an error text and a set of named progress messages, and notifies one
 * listener after most changes; every access to the progress map locks on the map itself.
 */
package com.pelvalia.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatusHelper
{
	private CharSequence status;
	/**
	 * Insertion-ordered, so re-adding an existing id replaces its text but keeps its original
	 * position.
	 */
	private Map<String,CharSequence> progress=new LinkedHashMap<String,CharSequence>();
	private CharSequence error;
	private StatusListener listener;
	
	public void addProgress(String id, CharSequence progress)
	{
		synchronized(this.progress)
		{
			this.progress.put(id, progress);
		}
		if(listener!=null) listener.statusChanged();
	}
	
	public void finishProgress(String id)
	{
		synchronized(progress)
		{
			progress.remove(id);
		}
		if(listener!=null) listener.statusChanged();
	}
	
	public void clearProgress()
	{
		synchronized(progress)
		{
			// Unlike addProgress and finishProgress, no listener is notified here.
			progress.clear();
		}
	}
	
    public CharSequence getProgress()
	{
	    CharSequence ret=null;
	    try
	    {
    		synchronized(progress)
    		{
    			String last=null;
    			// Walks to the last key so the most recently inserted id's text is returned; an
    			// empty map leaves last null and yields null.
    			Iterator<String> iterator=progress.keySet().iterator();
    			while(iterator.hasNext()) last=iterator.next();
    			ret=progress.get(last);
    		}
	    }
	    catch(ConcurrentModificationException exception)
        {
            ret=null;
       }
		return ret;
	}
	
	public CharSequence getError()
	{
		return error;
	}
	
	public void setError(CharSequence error)
	{
		this.error=error;
		if(listener!=null) listener.statusChanged();
	}
	
	public CharSequence getStatus()
	{
		return status;
	}
	
	public void setStatus(CharSequence status)
	{
		this.status=status;
		if(listener!=null) listener.statusChanged();
	}

	public void setListener(StatusListener listener)
	{
		this.listener=listener;
	}

	public interface StatusListener
	{
		public void statusChanged();
	}
}
