/*
 * Read-only view whose element i is the first element of the i-th inner list; its size follows the
 * outer list.
 */
package com.fenbetia.wps;

import java.util.AbstractList;
import java.util.List;

public final class FirstElementList<T> extends AbstractList<T>
{
	private List<? extends List<T>> lists;
	
	FirstElementList(List<? extends List<T>> lists)
	{
		this.lists = lists;
	}
	
	/** Replaces all lists. */
	void setLists(List<? extends List<T>> lists)
	{
		assert lists != null;
		
		this.lists = lists;
	}

	@Override
	public T get(int index) 
	{
		final List<T> list = lists.get(index);
		
		// A null or empty inner list yields null at that index.
		if (list == null || list.isEmpty())
		{
			return null;
		}
		else
		{
			return list.get(0);
		}
	}

	@Override
	public int size()
	{
		return lists.size();
	}
}
