package com.netflix.content;

import com.netflix.sysutil.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Range with an inclusive start and an exclusive end; the constructor accepts a start equal to the
 * end.
 */
public class DateInterval implements Serializable  {
    private static final long serialVersionUID = 1L;

    private final Date _start;
    private final Date _end;
    
    /**
     * Rejects only a start after the end. The Date objects are kept by reference, so mutating them
     * later changes this interval.
     */
    public DateInterval(Date start, Date end) {
        if (start.after(end)) {
            throw new IllegalArgumentException("Start must be before end!");
        }
        _start = start;
        _end = end;
    }
    
    @Override
    public String toString() {
        return DateUtils.SIMPLE_DATE_FORAMT_MMDDYYYYHHMM.format(_start) + " to " +
            DateUtils.SIMPLE_DATE_FORAMT_MMDDYYYYHHMM.format(_end);
    }
    
    public Date getStart() {
        return _start;
    }
    
    public Date getEnd() {
        return _end;
    }
    
    /**
     * returns true if this DateInterval and the otherInterval argument overlap.
     * Intervals that only touch at their endpoints do not intersect.
     */
    public boolean intersects(DateInterval otherInterval) {
        // With [10,20): [15,25) intersects, while [20,30) does not, since isBefore holds when this
        // ends exactly where the other starts.
        return (!isBefore(otherInterval) && !isAfter(otherInterval));
    }
    
    /**
     * returns true if this DateInterval ends no later than the otherInterval argument starts.
     * e.g.
     * a.isBefore(b) returns true in this case:
     * |-----------|
     *             |------------|
     * 
     */
    public boolean isBefore(DateInterval otherInterval) {
        return !_end.after(otherInterval._start);
    }
    
    /**
     * returns true if this DateInterval starts no earlier than the otherInterval argument ends.
     * e.g.
     * a.isAfter(b) returns true in this case:
     *              |------------|
     * |-----------|
     *
     */
    public boolean isAfter(DateInterval otherInterval) {
        return !_start.before(otherInterval._end);
    }
    
    /** returns true if the date passed in is contained in this interval.  Note that the end
     * of this interval constitutes an exclusive border - that is, Date arguments that equal
     * _end will return false.
     * @param argDate non-null date to test
     * @return true if Date argument is contained in this date interval
     */
    public boolean contains(Date argDate) {
        return contains(argDate.getTime());
    }
    
    /** returns true if the date passed in is contained in this interval.  Note that the end
     * of this interval constitutes an exclusive border - that is, long arguments that equal
     * _end will return false.
     * @param argTime date in milliseconds as a long
     * @return true if argTime is contained in this date interval
     */    
    public boolean contains(long argTime) {
        // A null bound is treated as unbounded on that side.
        long start = (_start == null) ? Long.MIN_VALUE : _start.getTime();
        long end = (_end == null) ? Long.MAX_VALUE : _end.getTime();
        return (argTime >= start && argTime < end);
    }
    
    /**
     * Returns true if this interval touches the otherInterval argument at an endpoint.
     * Such intervals do not intersect, but union will merge them into one.
     */
    public boolean isAdjacentTo(DateInterval otherInterval) {
        // Only exact equality of endpoints counts; a one-millisecond gap keeps intervals separate.
        return (_start.equals(otherInterval._end) || _end.equals(otherInterval._start));
    }

    /**
     * May return zero, one or two intervals, depending on whether you're asking to subtract a
     * subinterval, and where the intervals overlap.  If you ask for a subinterval to be
     * subtracted, you'll get two!  This method will return a collection of DateIntervals
     * with length 1 if the touching intervals are adjacent but not overlapping.
     */
    public List<DateInterval> subtract(DateInterval otherInterval) {
        // Non-intersecting intervals, adjacent ones included, leave this interval unchanged.
        if (intersects(otherInterval)) {
            List<DateInterval> partList;
            // Example with this [10,20): cutting [12,15) gives [10,12) and [15,20); cutting
            // [12,25) gives only [10,12).
            if (otherInterval._start.after(_start)) {
                partList = new ArrayList<DateInterval>(2);
                partList.add(new DateInterval(_start, otherInterval._start));
                if (otherInterval._end.before(_end)) {
                    partList.add(new DateInterval(otherInterval._end, _end));    
                }
                return partList;
            } else if (!otherInterval._end.before(_end)) {
                return Collections.emptyList();
            } else {
                 // The other interval starts at or before this one and ends inside it, e.g. [5,15)
                 // leaves [15,20).
                 return Arrays.asList(new DateInterval(otherInterval._end, _end));
            }
        }
        return Arrays.asList(this); //this is unchanged
    }
    
    /**
     * Computes the union of two DateIntervals - if they intersect or are adjacent, the
     * merged interval is returned, and if they are separate, they'll both be in
     * the list
     * @return list of DateIntervals in order
     */
    public List<DateInterval> union(DateInterval otherInterval) {
        // The returned lists come from Arrays.asList and cannot grow or shrink.
        if (intersects(otherInterval)) {
            Date uStart = _start;
            Date uEnd = _end;
            if (_start.after(otherInterval._start)) {
                uStart = otherInterval._start;
            }
            if (_end.before(otherInterval._end)) {
                uEnd = otherInterval._end;
            }
            return Arrays.asList(new DateInterval(uStart, uEnd));
        } else if (isAdjacentTo(otherInterval)) { //if disjoint but adjacent, return one
            // Example: [10,20) and [20,30) merge into [10,30) whichever one is the receiver.
            if (_start.before(otherInterval._start)) {
                return Arrays.asList(new DateInterval(_start, otherInterval._end)); 
            } else {
                return Arrays.asList(new DateInterval(otherInterval._start, _end)); 
            }
        } else if (isBefore(otherInterval)) { //disjoint: earlier interval first
            return Arrays.asList(this, otherInterval);
        } else {
            return Arrays.asList(otherInterval, this);
        }
    }
}
