/*
 * Keeps a sorted list of bounded groups of cell records, one group per key under CellOrdering, and
 * folds each sorted batch of new entries into it. merge walks the current group heads and the
 * batch together through CellListUtils.merge. The inner MergeListener builds a replacement group
 * list: it extends matched groups, marks unmatched ones with a zero-count record and starts a
 * group for each new key. findGroup binary-searches the heads, so the list must stay sorted
 * between merges, which the assertions check.
 */
package com.fenbetia.wps;

import com.fenbetia.AssertionChecks;
import com.fenbetia.BoundedList;
import com.fenbetia.CellListUtils;
import com.fenbetia.CellOrdering;
import com.fenbetia.CellRecord;
import com.fenbetia.MergeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class SortedGroupList implements Iterable<BoundedList<CellRecord>>
{
	private final int capacity;
	private ArrayList<BoundedList<CellRecord>> groups;
	/**
	 * Presents the groups as a list of their first entries, so searches and merges compare heads
	 * directly; it wraps whichever list groups currently refers to.
	 */
	private final FirstElementList<CellRecord> groupsView;

	SortedGroupList(int capacity)
	{
		this.capacity = capacity;
		this.groups = new ArrayList<BoundedList<CellRecord>>();
		this.groupsView = new FirstElementList<CellRecord>(this.groups);
	}

	int size()
	{
		return this.groups.size();
	}

	List<CellRecord> findGroup(CellRecord record)
	{
		// Works only because groups stay sorted by their heads; a negative index means no group
		// shares the record's key.
		int i = Collections.binarySearch(this.groupsView, record, CellOrdering.COMPARATOR);
		if (i < 0)
			return null;
		return this.groups.get(i);
	}

	void merge(ArrayList<CellRecord> entries)
	{
		assert ((isValidList(entries)) && (CellListUtils.isSorted(entries)));
		// Sized for the case where no batch entry matches an existing group.
		ArrayList<BoundedList<CellRecord>> mergedGroups = new ArrayList<BoundedList<CellRecord>>(this.groups.size() + entries.size());
		CellListUtils.merge(this.groupsView, entries, new MergeListener(entries, mergedGroups), CellOrdering.COMPARATOR);
		this.groups = mergedGroups;
		// The view still wraps the old list until repointed, so without this findGroup would
		// search stale groups.
		this.groupsView.setLists(this.groups);
		assert ((isValidGroups((List) this.groups)) && (CellListUtils.isSorted(this.groupsView)));
	}

	// Every entry must have a nonzero serving count.
	private static boolean isValidList(ArrayList<CellRecord> entries)
	{
		AssertionChecks.begin();
		Iterator<CellRecord> iterator = entries.iterator();
		while (iterator.hasNext())
		{
			CellRecord record = iterator.next();
			if (record.getServingCount() == 0)
				return false;
		}
		return true;
	}

	// Each group must hold at least one entry with a nonzero serving count.
	private static boolean isValidGroups(List<? extends List<CellRecord>> groupList)
	{
		AssertionChecks.begin();
		Iterator<? extends List<CellRecord>> iterator = groupList.iterator();
		while (iterator.hasNext())
		{
			int i = 1;
			Iterator<CellRecord> entryIterator = iterator.next().iterator();
			while (entryIterator.hasNext())
			{
				CellRecord record = entryIterator.next();
				if (record.getServingCount() != 0)
				{
					i = 0;
					break;
				}
			}
			if (i != 0)
				return false;
		}
		return true;
	}

	boolean isEmpty()
	{
		return this.groups.isEmpty();
	}

	@Override
	public Iterator<BoundedList<CellRecord>> iterator()
	{
		return this.groups.iterator();
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		Iterator groupIterator = this.groups.iterator();
		while (groupIterator.hasNext())
		{
			builder.append("[");
			Iterator entryIterator = ((BoundedList)groupIterator.next()).iterator();
			int i = 1;
			while (entryIterator.hasNext())
			{
				CellRecord record = (CellRecord)entryIterator.next();
				if (i == 0)
					builder.append("");
				builder.append(record.toString());
				i = 0;
			}
			builder.append("");
		}
		if (builder.length() > 1)
			builder.deleteCharAt(-1 + builder.length());
		return builder.toString();
	}

	class MergeListener
	implements MergeVisitor
	{
		final ArrayList<CellRecord> newEntries;
		final ArrayList<BoundedList<CellRecord>> mergedGroups;

		MergeListener(ArrayList<CellRecord> newEntries, ArrayList<BoundedList<CellRecord>> mergedGroups)
		{
			this.newEntries = newEntries;
			this.mergedGroups = mergedGroups;
		}

		@Override
		public void inBoth(int groupIndex, int entryIndex)
		{
			// The existing group is extended in place and carried into the new list.
			BoundedList group = (BoundedList)SortedGroupList.this.groups.get(groupIndex);
			group.add((CellRecord)this.newEntries.get(entryIndex));
			this.mergedGroups.add(group);
		}

		@Override
		public void inFirstOnly(int groupIndex, int entryIndex)
		{
			BoundedList group = (BoundedList)SortedGroupList.this.groups.get(groupIndex);
			CellRecord head = (CellRecord)SortedGroupList.this.groupsView.get(groupIndex);
			// For example, a group [A(5)] becomes [A(5), A(0)]; the loop finds only zeros past the
			// first entry and the group is dropped, while [A(5), A(3)] becomes [A(5), A(3), A(0)]
			// and is kept.
			group.add(new CellRecord(head.getMobileId(), 0, 0L, null));
			// Keep the group only while some entry after the first has a nonzero serving count.
			int i = -1 + group.size();
			while (i > 0)
			{
				CellRecord record = (CellRecord)group.get(i);
				if (record.getServingCount() != 0)
				{
					this.mergedGroups.add(group);
					break;
				}
				i--;
			}
		}

		@Override
		public void inSecondOnly(int groupIndex, int entryIndex)
		{
			// A key seen for the first time starts a group limited to capacity.
			BoundedList group = new BoundedList(SortedGroupList.this.capacity);
			group.add((CellRecord)this.newEntries.get(entryIndex));
			this.mergedGroups.add(group);
		}
	}
}
