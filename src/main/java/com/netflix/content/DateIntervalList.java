package com.netflix.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An ordered collection of date intervals. Overlapping or adjacent intervals
 * are merged when added.
 */
public class DateIntervalList {
    /**
     * Kept sorted by start with no two entries overlapping or touching; addInterval and
     * excludeInterval rely on this order.
     */
    private final ArrayList<DateInterval> _diList = new ArrayList<DateInterval>();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DateIntervalList: ");
        for (Iterator<DateInterval> iter = _diList.iterator(); iter.hasNext();) {
            DateInterval di = iter.next();
            sb.append(di.toString());
            if (iter.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
    
    /**
     * Adds a date interval into interval list, merging it with overlapping or adjacent
     * intervals.
     */
    public void addInterval(DateInterval interval) {
        // Stops at the first entry that touches or follows the new interval, so only one merge or
        // insert happens.
        ListIterator<DateInterval> iter = _diList.listIterator();
        boolean inserted = false;
        while (iter.hasNext() && !inserted) {
            DateInterval di = iter.next();
            if (di.intersects(interval) || di.isAdjacentTo(interval)) {
                //This interval overlaps or touches an existing interval.  Perform union across
                //as many following intervals as possible.
                    List<DateInterval> union = di.union(interval);
                    iter.remove(); //remove the original for addition back in
                    // A single result means the merged interval reached the next entry too; two
                    // results mean the next entry is separate and is put back in order.
                    while (union.size() == 1 && iter.hasNext()) { //big union found, repeat
                        union = union.get(0).union(iter.next());
                        iter.remove();
                    }
                    // iter.add places each item before the cursor, keeping the earlier interval
                    // first.
                    for (DateInterval newInterval : union) {
                        iter.add(newInterval);
                    }
                    inserted = true;
            } else if (di.isAfter(interval)) {
                        //di falls entirely after interval, so the
                        //iterator slides back to insert the new interval before it.
                        iter.previous();
                        iter.add(interval);
                        inserted = true;
            }
        }
        //Interval appears to be after all other intervals.
        if (!inserted) {
            _diList.add(interval);
        }
    }

    /**
     * Routine to exclude an interval from all windows that intersect
     * with the excluded interval.  If a single window is large enough
     * to be cut into two windows during the exclusion process, they will
     * replace the original window in the list.  If only one exists, it
     * will replace the original, and if both are gone, the original will
     * be gone too.
     */

    public void excludeInterval(DateInterval di) {
        boolean done = false;
        boolean inserted = false;
        ArrayList<DateInterval> allNewWindows = new ArrayList<DateInterval>(2);
        // Leftovers of removed windows are held until the first window past di, then inserted
        // there, so the list stays sorted.
        ListIterator<DateInterval> iter = _diList.listIterator();
        while (iter.hasNext() && !done) {
            DateInterval li = iter.next();
            if (li.isAfter(di)) {   //li falls after di, no need to look further
                done = true;
                iter.previous(); //reset to point before li
                for (DateInterval ni : allNewWindows) {
                    iter.add(ni);
                }
                inserted = true;
            } else if (li.intersects(di)) {
                // Yields zero, one or two pieces of li, all inside li's original span.
                allNewWindows.addAll(li.subtract(di));
                iter.remove();
            }
        }
        //If the insertion didn't happen, then the allNewWindows contents have to be
        //added to the end of the list.  This happens when no interval lies
        //after di (i.e., all intervals are before or intersecting di).
        if (!inserted) {
            _diList.addAll(allNewWindows);
        }
    }

    /**
     * Returns the underlying date interval list, which is an unmodifiable list of
     * DateIntervals.
     */
    public List<DateInterval> getIntervals() {
        // Read-only view that reflects later additions and exclusions.
        return Collections.unmodifiableList(_diList);
    }
}
