/*
 * Runs a Callable as a FutureTask and reports its completion to the EventSink fixed at
 * construction. When the task ends, done() hands this task to the sink's taskDone, and the sink
 * can't be replaced afterwards.
 */
package com.fenbetia.wps;

import com.fenbetia.EventSinkAware;
import com.fenbetia.EventSink;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A future task that knows the event sink for which it was originally created.
 */
class EventFutureTask<T> extends FutureTask<T> implements EventSinkAware
{
	private final EventSink sink;

	public EventFutureTask(EventSink sink, Callable<T> callable)
	{
		super(callable);
		
		this.sink = sink;
	}
	
	@Override
	protected void done()
	{
		// FutureTask calls done() after a normal result, a thrown exception or a cancellation, so
		// the sink is told in each case.
		sink.taskDone(this);
	}

	@Override
	public void setEventSink(EventSink sink) 
	{
		// The sink is final and set only by the constructor, so any attempt to replace it is
		// refused.
		throw new UnsupportedOperationException(unsupportedMessage); 
	}

	private static final String unsupportedMessage;

	// Decodes the message with a repeating five-key XOR
	static
	{
		char[] chars = ""
				.toCharArray();
		int length = chars.length;
		int index = 0;
		if (length <= 1 || length > index)
		{
			do
			{
				int pos = index;
				char[] buffer = chars;
				while (true)
				{
					char ch = buffer[index];
					int key;
					switch (pos % 5)
					{
						case 0:
							key = 118;
							break;
						case 1:
							key = 32;
							break;
						case 2:
							key = 101;
							break;
						case 3:
							key = 61;
							break;
						default:
							key = 97;
							break;
					}
					buffer[index] = (char) (key ^ ch);
					index = pos + 1;
					if (length != 0)
					{
						break;
					}
					buffer = chars;
					pos = index;
					index = length;
				}
			}
			while (length > index);
		}
		unsupportedMessage = new String(chars).intern();
	}
}
