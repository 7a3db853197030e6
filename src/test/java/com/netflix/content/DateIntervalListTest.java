package com.netflix.content;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/**
 * Adding merges overlapping and adjacent windows and keeps them in order; excluding cuts them.
 */
public class DateIntervalListTest {
    private static DateInterval di(long start, long end) {
        return new DateInterval(new Date(start), new Date(end));
    }

    private static String spans(DateIntervalList list) {
        StringBuilder sb = new StringBuilder();
        for (DateInterval d : list.getIntervals()) {
            sb.append('[').append(d.getStart().getTime()).append(',').append(d.getEnd().getTime()).append(')');
        }
        return sb.toString();
    }

    @Test
    public void addAndExclude() {
        DateIntervalList list = new DateIntervalList();
        list.addInterval(di(30, 40));
        list.addInterval(di(10, 20));
        list.addInterval(di(50, 60));
        assertEquals("[10,20)[30,40)[50,60)", spans(list));
        list.addInterval(di(20, 30)); // adjacent on both sides: one window
        assertEquals("[10,40)[50,60)", spans(list));
        list.excludeInterval(di(15, 35));
        assertEquals("[10,15)[35,40)[50,60)", spans(list));
        list.excludeInterval(di(30, 40)); // ends exactly at the window's end: no empty window left
        assertEquals("[10,15)[50,60)", spans(list));
        list.excludeInterval(di(0, 100));
        assertEquals("", spans(list));
    }
}
