/*
 * Minimal stdout logger that drops messages below a threshold level and prints the rest as "LEVEL:
 * message", optionally with epoch seconds after the level. The level-named helpers all route
 * through log(level, m), and the threshold and timestamp flag can be changed at any time. main
 * runs a visual check across every threshold, first with stamping off and then on.
 */
package com.netflix.sysutil.logging;

public class BasicConsoleLogger
{
    private BasicLoggingLevelType _level;
    private boolean               _time_stamp;
    
    public BasicConsoleLogger()
    {
        // The one-argument constructor never sets _time_stamp, so it stays false there as well.
        this(BasicLoggingLevelType.INFO);
        this._time_stamp = false;
    }
    
    public BasicConsoleLogger(BasicLoggingLevelType level)
    {
        this._level = level;
    }
    
    public BasicConsoleLogger(BasicLoggingLevelType level, boolean timestamp)
    {
        this._level = level;
        this._time_stamp = timestamp;
    }
    
    public void log(BasicLoggingLevelType level, String m)
    {
        // Enum order decides: at threshold WARNING, info (INFO, ordinal 3) is below 4 and is
        // dropped, while error (ordinal 5) prints.
        if(level.compareTo(this._level) >= 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(level);
            if(this._time_stamp)
            {
                sb.append(",");
                // Whole seconds since the epoch, giving lines such as "ERROR,<seconds>: m".
                sb.append(System.currentTimeMillis() / 1000);
            }
            sb.append(": ");
            sb.append(m);
            System.out.println(sb);
        }
    }
    
    public void log(String m)
    {
        // Uses the threshold itself as the message level, so the check always passes, even at OFF.
        log(this._level, m);
    }
    
    public void info(String m)
    {
        log(BasicLoggingLevelType.INFO, m);
    }
    
    public void fine(String m)
    {
        log(BasicLoggingLevelType.FINE, m);
    }
    
    public void finer(String m)
    {
        log(BasicLoggingLevelType.FINER, m);
    }
    
    public void finest(String m)
    {
        log(BasicLoggingLevelType.FINEST, m);
    }
    
    public void warning(String m)
    {
        log(BasicLoggingLevelType.WARNING, m);
    }
    
    public void error(String m)
    {
        log(BasicLoggingLevelType.ERROR, m);
    }
    
    public void setLevel(BasicLoggingLevelType level)
    {
        this._level = level;
    }
    
    public void enable_timestamp()
    {
        this._time_stamp = true;
    }
    
    public void disable_timestamp()
    {
        this._time_stamp = false;
    }
    
    
    public static void main(String[] args)
    {
        System.out.println("Doing visual level checks with time stamping off ...");
        level_chk(BasicLoggingLevelType.FINEST, false);
        level_chk(BasicLoggingLevelType.FINER, false);
        level_chk(BasicLoggingLevelType.FINE, false);
        level_chk(BasicLoggingLevelType.INFO, false);
        level_chk(BasicLoggingLevelType.WARNING, false);
        level_chk(BasicLoggingLevelType.ERROR, false);
        level_chk(BasicLoggingLevelType.OFF, false);
        System.out.println("Doing visual level checks with time stamping on ...");
        level_chk(BasicLoggingLevelType.FINEST, true);
        level_chk(BasicLoggingLevelType.FINER, true);
        level_chk(BasicLoggingLevelType.FINE, true);
        level_chk(BasicLoggingLevelType.INFO, true);
        level_chk(BasicLoggingLevelType.WARNING, true);
        level_chk(BasicLoggingLevelType.ERROR, true);
        level_chk(BasicLoggingLevelType.OFF, true);
    }
    
    /**
     * Makes six calls from FINEST to ERROR, so the number printed falls from six at FINEST to none
     * at OFF.
     */
    public static void level_chk(BasicLoggingLevelType level, boolean ts)
    {
        System.out.println("Setting level to: " + level);
        System.out.println("Timestamping is: " + (ts ? "ON" : "OFF"));
        
        BasicConsoleLogger l = new BasicConsoleLogger(level, ts);
        l.finest("Logging okay at: " + level);
        l.finer("Logging okay at: " + level);
        l.fine("Logging okay at: " + level);
        l.info("Logging okay at: " + level);
        l.warning("Logging okay at: " + level);
        l.error("Logging okay at: " + level);
    }

}
