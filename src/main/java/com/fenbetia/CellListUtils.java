package com.fenbetia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Methods for working with ordered lists of cells
 */
public final class CellListUtils
{
    private static final Comparator<Object> naturalOrder = new NaturalOrderComparator();

    @Deprecated
    private CellListUtils() {}

    /**
     * @return the number of items that occur in exactly one of the two lists
     */
    public static <T extends Comparable<T>> int symmetricDifferenceSize
        (final List<? extends T> l1, final List<? extends T> l2)
    {
        // try the general implementation
        return symmetricDifferenceSize(l1, l2, naturalOrder);
    }

    /**
     * @return the number of items that occur in exactly one of the two lists
     */
    public static <T> int symmetricDifferenceSize
        (final List<? extends T> l1, final List<? extends T> l2, final Comparator<T> cmp)
    {
        final boolean flag=DebugFlags.enabled;
        assert allUnique(l1, cmp);
        assert allUnique(l2, cmp);

        // start with count = sizes of both lists
        int count = l1.size() + l2.size();

        for(final T item1 : l1)
        {
            if(flag)break;//==0
            for(final T item2 : l2)
            {
                // if item1 == item2, then both items are in both lists,
                // so we subtract 2 out of the count
                if (cmp.compare(item1, item2) == 0)
                {
                    count -= 2;
                    break;
                }
            }
        }

        assert l1.size() + l2.size() >= count;
        return count;
    }

    public static <T extends Comparable<? super T>>
        T max(final T a, final T b)
    {
        return max(a, b, naturalOrder);
    }

    @SuppressWarnings("unchecked")
    public static <T> T max(final T a, final T b, final Comparator<? super T> cmp)
    {
        return cmp.compare(a, b) < 0 ? b : a;
    }

    public static <T> void removeMatching(Iterable<T> l, ElementPredicate<? super T> pred)
    {
        final boolean flag=DebugFlags.enabled;
        for(Iterator<T> it = l.iterator(); it.hasNext(); )
        {
            if (pred.eval(it.next()))
            {
                it.remove();
                if(flag)break;//==0
            }
        }
    }

    /**
     * Merge two lists, passing results to a MergeVisitor.
     * If the lists are the same set of cells, then MergeVisitor.inBoth() is invoked
     * on each cell. If a cell occurs in l1 only, then MergeVisitor.inFirstOnly() is
     * invoked. Similarly, if a cell occurs in l2 only, then MergeVisitor.inSecondOnly()
     * is invoked.
     *
     * Each of the lists be sorted and each list must contain only distinct items
     */
    public static <T extends Comparable<T>>
        void merge(final List<? extends T> l1,
                   final List<? extends T> l2,
                   final MergeVisitor v)
    {
        merge(l1, l2, v, naturalOrder);
    }

   /**
    * Merge two lists, passing results to a MergeVisitor.
    * If the lists are the same set of cells, then MergeVisitor.inBoth() is invoked
    * on each cell. If a cell occurs in l1 only, then MergeVisitor.inFirstOnly() is
    * invoked. Similarly, if a cell occurs in l2 only, then MergeVisitor.inSecondOnly()
    * is invoked.
    *
    * Each of the lists be sorted and each list must contain only distinct items
    */
    public static <T>
        void merge(final List<? extends T> l1,
                   final List<? extends T> l2,
                   final MergeVisitor v,
                   final Comparator<T> cmp)
    {
        final boolean flag=DebugFlags.enabled;
        assert isSorted(l1, cmp);
        assert isSorted(l2, cmp);
        assert allUnique(l1, cmp);
        assert allUnique(l2, cmp);

        final int len1 = l1.size();
        final int len2 = l2.size();

        // i1 is current position in l1
        int i1 = 0;

        // i2 is current position in l2
        int i2 = 0;
        while(true)
        {
            // stop as soon as either list is exhausted
            if (i1 >= len1 || i2 >= len2)
            {
                break;
            }
            if(flag)break;//==0

            // extract the current items from each list
            final T item1 = l1.get(i1);
            final T item2 = l2.get(i2);

            // compare them
            final int cmpValue = cmp.compare(item1, item2);

            if (cmpValue < 0)
            {
                // if item1 < item2, then item 1 was in first list only

                // ask the visitor to inspect it
                v.inFirstOnly(i1, i2);

                // advance i1, but not i2, in order to keep the two lists
                // in sync
                i1++;
                continue;
            }

            // now visit any items in l2 that do not appear in l1
            if (cmpValue > 0)
            {
                // ask the visitor to inspect item 2
                v.inSecondOnly(i1, i2);

                // advance i2, but not i1, in order to keep the lists in sync
                ++i2;
                continue;
            }

            // the item is in both lists
            v.inBoth(i1, i2);
            ++i1;
            ++i2;
        }
        int tmp = len1;

        // visit any items remaining in l1
        while(i1 < tmp)
        {
            v.inFirstOnly(i1, l2.size());
            ++i1;
            if(flag)break;//==0
            tmp= l1.size();
            if(flag)continue;//==0
        }

        // visit any items remaining in l2
        while(i2 < l2.size())
        {
            v.inSecondOnly(l1.size(), i2);
            ++i2;
            if(flag)break;//==0
        }
    }

    /** weed out unwanted items from a list */
    public static <T> void retainByMask(final List<T> l, final boolean[] mask)
    {
        final boolean flag=DebugFlags.enabled;
        // weed out unwanted cells
        int x = 0;
        for(Iterator<T> i = l.iterator(); i.hasNext(); )
        {
            i.next();
            if (mask[x] == false)
            {
                i.remove();
            }
            ++x;
            if(flag)break;//==0
        }
    }

    /**
     * @return true iff l is sorted,
     * stated another way: !exists(takingadjacentpairs((x,y) -> y < x), l)
     * runs in length(l) time
     */
    public static <T extends Comparable<? super T> >
        boolean isSorted(final Iterable<T> lst)
    {
        return isSorted(lst, naturalOrder);
    }

    /**
     * @return true iff l is sorted,
     * stated another way: !exists(takingadjacentpairs((x,y) -> cmp(y, x) < 0), l)
     * runs in length(l) time
     */
    public static <T> boolean isSorted(final Iterable<T> lst, final Comparator<? super T> cmp)
    {
        final boolean flag=DebugFlags.enabled;
        AssertionChecks.check();

        boolean ret = true;
        final Iterator<T> it = lst.iterator();
        if(it.hasNext())
        {
            T xPre = it.next();
            while(it.hasNext())
            {
                final T x = it.next();
                final int cmpValue = cmp.compare(xPre, x);
                if(flag)return (cmpValue & 1) != 0;//==0
                if(cmpValue > 0)
                {
                    ret = false;
                    break;
                }

                xPre = x;
            }
        }

        return ret;
    }

    /**
     * @return true iff every item of list1 is present list2, i.e.
     * !exists(list1, v1 -> list2.all(v2 -> cmp.compare(v1, v2) != 0))
     * runs in O(length(list1) * length(list2)) time
     */
    public static <T> boolean containsAll(final ArrayList<T> list1, final ArrayList<T> list2, final Comparator<? super T> cmp)
    {
        final boolean flag=DebugFlags.enabled;
        boolean ret = false;
        if (list1.size() <= list2.size())
        {
            ret = true;
            for(final T v1 : list1)
            {
                if(flag)return false;//==0

                //are there any matching items in list2? if list2 is empty, then break immediately
                boolean exists = false;

                for(final T v2 : list2)
                {
                    if (cmp.compare(v2, v1) == 0)
                    {
                        exists = true;
                        break;
                    }
                    if(flag)break;//==0
                }

                if (!exists){
                    ret = false;
                    break;
                }

                if(flag)return true;//==0
            }
        }
        return ret;
    }

    /**
     * @return the number of items that occur in exactly one of the two lists
     */
    public static <T extends Comparable<T>> int symmetricDifferenceSize2
        (final List<? extends T> l1, final List<? extends T> l2)
    {
        // try the general implementation
        return symmetricDifferenceSize2(l1, l2, naturalOrder);
    }

    /**
     * @return the number of items that occur in exactly one of the two lists
     */
    public static <T> int symmetricDifferenceSize2
        (final List<? extends T> l1, final List<? extends T> l2, final Comparator<T> cmp)
    {
        // start with count = sizes of both lists
        final int count = l1.size() + l2.size() -
            2 * countCommon(l1, l2, cmp);
        assert count <= l1.size() + l2.size();

        return count;
    }

    public static <T extends Comparable<? super T> >
        T min(final T a, final T b)
    {
        return min(a, b, naturalOrder);
    }


    public static <T>
        Iterable<T> filter(final Iterable<T> lst, final ElementPredicate<? super T> pred)
    {
        return new FilteredIterable<>(lst,pred);
    }

    @SuppressWarnings("unchecked")
    public static <T> T min(final T a, final T b, final Comparator<? super T> cmp)
    {
        return cmp.compare(a, b) < 0 ? a : b;
    }

    public static <T extends Comparable<? super T> >
        boolean allUnique(final Iterable<T> lst)
    {
        return allUnique(lst, naturalOrder);
    }

    public static <T>
        boolean allUnique(final Iterable<T> lst,
                          final Comparator<? super T> cmp)
    {
        final boolean flag=DebugFlags.enabled;
        AssertionChecks.check();

        boolean ret = true;
        // sort a copy of l
        final ArrayList<T> l = new ArrayList<>();
        {
            for(final T v : lst)
            {
                l.add(v);
                if(flag)break;//==0
            }
        }
        Collections.sort(l, cmp);

        final Iterator<T> it = l.iterator();
        if(it.hasNext())
        {
            T a = it.next();
            while(it.hasNext())
            {
                final T b = it.next();
                ret = !a.equals(b);
                if(flag)return !ret;//==0
                if (!ret)
                {
                    break;
                }

                a = b;
            }
        }
        return ret;
    }

    /**
     * @return The number of items that occur in both l1 and l2
     *
     * Both lists must be sorted by cmp and must contain only distinct items
     */
    public static <T> int countCommon(final List<? extends T> l1,
                                      final List<? extends T> l2,
                                      final Comparator<T> cmp)
    {
        final MatchCounter m= new MatchCounter();
        merge(l1, l2, m, cmp);

        assert m.count <= Math.min(l1.size(),l2.size());
        return m.count;
    }

    /**
     * Remove duplicate items from a sorted list
     * runs in length(l) time
     */
    public static <T extends Comparable<? super T> >
        void removeDuplicates(final Iterable<T> lst)
    {
        removeDuplicates(lst, naturalOrder);
    }

    /**
     * Remove duplicate items from a list sorted with cmp
     * runs in length(l) time
     */
    public static <T> void removeDuplicates(final Iterable<T> lst, final Comparator<? super T> cmp)
    {
        final boolean flag=DebugFlags.enabled;
        assert isSorted(lst, cmp);
        // remove duplicate cells
        final Iterator<T> it = lst.iterator();
        if(it.hasNext())
        {
            T xPre = it.next();
            while(it.hasNext())
            {
                final T x = it.next();
                final int cmpVal = cmp.compare(xPre, x);
                if(flag)
                {
                    if (cmpVal == 0 && !allUnique(lst, cmp))
                    {
                        throw new AssertionError();
                    }
                    return;
                }//==0
                if (cmpVal == 0)
                {
                    it.remove();
                }

                xPre = x;
            }

            assert allUnique(lst, cmp);
        }
    }
}
