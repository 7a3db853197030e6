package netflix.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar fixed at one instant in one time zone: every call that would change it throws
 * UnsupportedOperationException, so one instance can be shared between threads as a clock
 * reading.
 */
public class ReadOnlyCalendar extends GregorianCalendar {
    private static final long serialVersionUID = 1L;

    /** False only while the constructor sets the time. */
    private boolean readOnly;

    /**
     * A calendar at the current time.
     */
    public ReadOnlyCalendar(TimeZone zone) {
        this(zone, System.currentTimeMillis());
    }

    public ReadOnlyCalendar(TimeZone zone, long millis) {
        super(zone);
        setTimeInMillis(millis);
        // Computes every field now, so later reads change nothing.
        complete();
        readOnly = true;
    }

    private void checkWritable() {
        if (readOnly) {
            throw new UnsupportedOperationException("ReadOnlyCalendar cannot be changed");
        }
    }

    @Override
    public void set(int field, int value) {
        checkWritable();
        super.set(field, value);
    }

    @Override
    public void add(int field, int amount) {
        checkWritable();
        super.add(field, amount);
    }

    @Override
    public void roll(int field, boolean up) {
        checkWritable();
        super.roll(field, up);
    }

    @Override
    public void roll(int field, int amount) {
        checkWritable();
        super.roll(field, amount);
    }

    @Override
    public void setTimeInMillis(long millis) {
        checkWritable();
        super.setTimeInMillis(millis);
    }

    @Override
    public void setTimeZone(TimeZone zone) {
        checkWritable();
        super.setTimeZone(zone);
    }
}
