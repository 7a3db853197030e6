/*
 * Exit codes in the BSD sysexits numbering, 0 for success and 64 to 78 for kinds of failure. A
 * helper prints a message and an optional stack trace to standard error, then ends the JVM with
 * the given code.
 */
package com.netflix.sysutil.err;

public class SysExit
{
    public static final int EX_OK = 0;
    
    public static final int EX_USAGE = 64;
    public static final int EX_DATAERR = 65;
    public static final int EX_NOINPUT = 66;
    public static final int EX_NOUSER = 67;
    public static final int EX_NOHOST = 68;
    public static final int EX_UNAVAILABLE = 69;
    public static final int EX_SOFTWARE = 70;
    public static final int EX_OSERR = 71;
    public static final int EX_OSFILE = 72;
    public static final int EX_CANTCREAT = 73;
    public static final int EX_IOERR = 74;
    public static final int EX_TEMPFAIL = 75;
    public static final int EX_PROTOCOL = 76;
    public static final int EX_NOPERM = 77;
    public static final int EX_CONFIG = 78;
    
    public static void logAndExit(final int exitCode, final String msg, final Throwable e)
    {
        // A null message prints an empty line; System.exit does not return, so nothing after this
        // call runs.
        String m = (msg == null? "" : msg);
        System.err.println(m);
        
        if(e != null)
            e.printStackTrace(System.err);
        System.exit(exitCode);
    }

}
