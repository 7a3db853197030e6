/*
 * Static holder for one java.util.logging setup. initialise attaches a rotating FileHandler with
 * VerySimpleFormatter to a root logger and records the level; getSpecificLogger creates further
 * loggers tracked in a shared list; setLoggingLevel re-applies a level to everything in that list.
 * All state is static, so initialise must run before getSpecificLogger, setLoggingLevel or stop,
 * which rely on the list, root logger and handler it creates. logException and logDate format an
 * exception chain or a timestamp into one message on a caller's logger.
 */
package com.netflix.sysutil.logging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager
{
    
    /**
     * Bytes per file before rotation: 104857600 is 100 * 1024 * 1024.
     */
    public final static int DEFAULT_ROTATION_SIZE = 104857600;
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy-HH:mm:ss";
    
    /**
     * Loggers whose level setLoggingLevel updates. Each initialise replaces this with a new list,
     * so loggers obtained earlier stop being tracked.
     */
    private static ArrayList __allLoggers   = null;
    private static Logger    __logger       = null;
    private static Formatter __formatter    = null;
    private static Handler   __handler      = null;
    private static String    __loggingLevel = null;
    private static SimpleDateFormat __dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    private static boolean __initialised = false;

    
    private LogManager()
    {
        
    }
    
    public static Logger getDefaultLogger()
    {
        return __logger;
    }
    
    public static synchronized Logger getSpecificLogger(String fullyQualifiedName, String logLevel)
    {
        if(fullyQualifiedName == null) return __logger;
        Logger l = Logger.getLogger(fullyQualifiedName);
        
        Level level = null;
        try
        {
           // Unlike setLoggingLevel, this does not upper-case the name, and any string Level.parse
           // rejects falls back to INFO.
           level = Level.parse(logLevel);
        }
        catch(IllegalArgumentException e)
        {
            level = Level.INFO;
        }
        l.setLevel(level);
        l.setUseParentHandlers(true); // Parents may want to know what's happening in their children
        // Tracked so that later setLoggingLevel calls override the level set here.
        __allLoggers.add(l);
        return l;
    }
    
    public static Logger getSpecificLogger(String fullyQualifiedName)
    {
        return getSpecificLogger(fullyQualifiedName, __loggingLevel);
    }
    
    public static synchronized Logger initialise(String logfileName) throws IOException 
    {
        return initialise(logfileName, "INFO", null, DEFAULT_ROTATION_SIZE);
    }
    
    public static synchronized Logger initialise(String logfileName, String loggingLevel, String rootSubsystem, int rotationSize) throws IOException
    {
        __loggingLevel = loggingLevel;
        
        __allLoggers = new ArrayList();
        String pattern = logfileName;
        
        // On re-initialise, the old handler is detached and closed before the new file opens.
        // __logger itself is kept, so rootSubsystem only matters on the first call.
        if(__handler != null) { __logger.removeHandler(__handler); __handler.close(); }
        // Appends to an existing file, one file started afresh after rotationSize bytes. The name
        // may use FileHandler tokens such as %t or %h.
        __handler = new FileHandler(pattern, rotationSize, 1, true/*append*/);
        
        __formatter = new VerySimpleFormatter();
        __handler.setFormatter(__formatter);
        if(__logger == null) 
        {
            if (rootSubsystem == null) rootSubsystem = "com.netflix";
            __logger = Logger.getLogger(rootSubsystem); 
        }
        // Keeps records from reaching the JVM root logger's console handler, so they go only to
        // the file.
        __logger.setUseParentHandlers(false);
        __logger.addHandler(__handler);
        
        __allLoggers.add(__logger);
        
        // Normalises __loggingLevel, so the info line below reports the parsed level name rather
        // than the raw argument.
        setLoggingLevel(loggingLevel);
        __logger.info( "LogManager initialised - level set to: " +__loggingLevel);
        __initialised = true;
        return __logger;
    }
    
    public static synchronized Logger initialise(String logfileName, String loggingLevel, String rootSubsystem, int rotationSize, int fileCount) throws IOException
    { 
        __loggingLevel = loggingLevel; 
        
        __allLoggers = new ArrayList(); 
        String pattern = logfileName; 
        
        if(__handler != null) { __logger.removeHandler(__handler); __handler.close(); }
        // When fileCount is above 1, FileHandler adds ".%g" to a pattern that lacks it, so the
        // rotated files get distinct index suffixes.
        __handler = new FileHandler(pattern, rotationSize, fileCount, true/*append*/); 
        
        __formatter = new VerySimpleFormatter(); 
        __handler.setFormatter(__formatter); 
        if(__logger == null) 
        { 
            if (rootSubsystem == null) rootSubsystem = "com.netflix"; 
            __logger = Logger.getLogger(rootSubsystem);  
        } 
        __logger.setUseParentHandlers(false); 
        __logger.addHandler(__handler); 
        
        __allLoggers.add(__logger); 
        
        setLoggingLevel(loggingLevel); 
        __logger.info( "LogManager initialized - with limit as " + rotationSize + ", file count as " + fileCount + ", and level as " + __loggingLevel); 
        __initialised = true;
        return __logger; 
    } 
    
    public static boolean isInitialised()
    {
        return __initialised;
    }
    
    public static synchronized String setLoggingLevel(String loggingLevel)
    {
        Level currentLevel = Level.INFO;
        // Null or empty input leaves every logger's level alone yet still records INFO as the
        // current level. An unparseable name logs a warning and sets every tracked logger to INFO.
        // Example: "fine" becomes FINE and is applied to each tracked logger.
        if(loggingLevel != null && !loggingLevel.isEmpty())
        {
            loggingLevel = loggingLevel.toUpperCase();
            // Emitted at the old level, so it only shows when FINE was already enabled.
            __logger.fine("Attempting to set logging level to: >>" + loggingLevel + "<<");
        
            try 
            { 
                currentLevel = Level.parse(loggingLevel);
            } 
            catch(NullPointerException npe) 
            { 
                __logger.warning("LogManager level passed was null"); 
            } 
            catch(IllegalArgumentException iae) 
            { 
                __logger.warning("LogManager level was not in range"); 
            } 
        
            Iterator i = __allLoggers.iterator(); 
            while(i.hasNext()) 
            { 
                Logger l = (Logger) i.next(); 
                l.setLevel(currentLevel); 
                __logger.info("Logging level for logger "+l.getName() + " has been set to " + currentLevel); 
            } 
        }
        else
        {
            __logger.warning("Invalid logging level specified");
        }
        __loggingLevel = currentLevel.getName();
        return __loggingLevel;
    }
    
    public static String getLoggingLevel()
    {
        return __loggingLevel;
    }
    
    public static void stop()
    {
        // Needs initialise first; the handler is closed but stays attached to __logger.
        __logger.info("Flushing log buffer, and closing the log file");
        __handler.flush();
        __handler.close();
        System.out.println("Flushed logger");
    }
    
    public static void logException(Logger l, String msg, Throwable e)
    {
        if(l == null || e == null) return; //nothing to do ...
        if(msg == null) msg = "No user message";
        StackTraceElement[] s = e.getStackTrace();
        StringBuffer sb = new StringBuffer();
        
        String excMsg = e.getMessage();
        if(excMsg != null && excMsg.length() > 0)
        {
           sb.append(excMsg);
           sb.append("\n");
        }
        
        Throwable t = e;
        String str = null;
        
        // Walks the cause chain, appending each cause's message with no separator between them;
        // the top message was added above. Example: "outer" caused by "inner" gives
        // "outer\ninner".
        do
        {
            str = t.getMessage();
            if(t != e && str != null && str.length() > 0)
            {
                sb.append(str);
            }
            
            if(t.getCause() != t)
            {
                t = t.getCause();
            }
            else
            {
                t = null; //done here
            }
         }
         while(t != null);
                
        // Frames come only from e, not from its causes, one per line as class:method:line.
        for(int i = 0; i < s.length; i++)
        {
            sb.append("\n");
            sb.append(s[i].getClassName());
            sb.append(":");
            sb.append(s[i].getMethodName());
            sb.append(":");
            sb.append(s[i].getLineNumber());
        }
        
        l.severe("EXCEPTION -- EXCEPTION -- EXCEPTION:\n" + msg + "\n" + sb.toString());
    }
    
    public  static void logDate(Logger l, String msg, long millis)
    {
        if(l == null) return;
        if(msg == null) msg = "No user message";
        String date;
        // SimpleDateFormat is not thread-safe, so the shared instance is locked while it formats.
        synchronized(__dateFormat) { date = __dateFormat.format(new Date(millis)); }
        l.info("" + msg + ": " + date);
    }
    
}
