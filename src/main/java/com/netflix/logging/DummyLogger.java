/*
 * A test logger that writes to standard output. Most logging calls print "DefaultLogger:" followed
 * by the object, and tracer details and stack traces go to the console. The adapter queries report
 * no level enabled and return no logger.
 */
package com.netflix.logging;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.logging.dto.CountEntry;
import com.netflix.logging.dto.TracerEntry;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Not just a dummy - it does stack traces, etc - used in test projects.
 *
 */
public class DummyLogger implements INFLogger, INFLoggingAdapter {
	/**
	 * Here and in the next two methods the severity and type arguments are ignored; only the
	 * object, or the array's contents, is printed.
	 */
	public void log(Object o, LogManager.Level severity, String logType) {
        System.out.println("DefaultLogger:" + o);
	}

	public void log(String errorMessage, Object o, LogManager.Level severity) {
        System.out.println("DefaultLogger:" + o);
	}

	public void logIfDebugEnabled(String logType, Object[] o,
			LogManager.Level severity) {
        System.out.println("DefaultLogger:" + Arrays.toString(o));
	}
    DummyLogger() {}
    protected Properties props = new Properties();

    public DummyLogger(Properties props) {
        init(props);
    }

    private void init(Properties appProps) {
    }

    public Properties getProperties() {
        return null;
    }
    public void logCounter(CountEntry counter) {}
    public void logEvent(Annotatable e) {}
    public void logTracer(TracerEntry tracer) {}

    public void start() {
          System.out.println("Dummy Logger Started ...(Please dont use me - I'm a Dummy - for testing purposes)");
    }

    public void stop() {
         System.out.println("Dummy Logger Stopped ...(Please dont use me - I'm a Dummy - for testing purposes)");
    }

    /**
     * Prints the thread name, s, l and s1; %04d pads l to at least four digits, so 42 prints as
     * 0042.
     */
    public void doLogTracer(String s, String s1, long l) {
        System.out.format("Tracer Info " + "(%s) %s (%04d) %s\n", Thread.currentThread().getName(), s, l, s1);
    }
    public void doLogMessage(String s, int severity) {
        // log severity is ignored
        System.out.println(s);
    }
    /**
     * printStackTrace writes to standard error, unlike the other output here.
     */
    public void doLogThrowable(Throwable theThrowable, int severity) {
        theThrowable.printStackTrace();
    }
    /**
     * Prints a separator, the current date, expan, the tracer's name and duration, comments when
     * not null, and then a stack trace built here, which shows where this method was called from.
     */
    protected void doLogTracerException(PrintStream log, String expan, String comments, @SuppressWarnings("ParameterHidesMemberVariable") Tracer tracer) {
        System.out.println("****************************************");
        System.out.println(new Date().toString());
        System.out.println(expan);
        System.out.print("Tracer name: ");
        System.out.println(tracer.getName());
        System.out.print("Duration: ");
        System.out.println(tracer.duration());

        if (comments != null) {
            System.out.println(comments);
        }
        Throwable throwable = new Throwable("Stack Trace:");
        throwable.fillInStackTrace();
        throwable.printStackTrace();
        System.out.println ("--------------------");
    }

    public boolean doTraceAsBackground() {
        return false;
    }
    public void doClearLogs() {}


	/**
	 * Reports debug as disabled whatever logger is passed; isLevelEnabled below does the same for
	 * every level.
	 */
	public boolean isDebugEnabled(Object loggerRef) {
		 return false;
	}

	/**
	 * Discards all its arguments; nothing is printed.
	 */
	public void log(String errorMessage, Object o, LogManager.Level severity,
			Object loggerName) {
		
	}

	public boolean isLevelEnabled(Object loggerName, LogManager.Level severity) {
		return false;
	}

	/**
	 * Returns null; the methods here that take a logger object never read it.
	 */
	public Object getLogger(String name) {
		return null;
	}

	public void log(String callerFQCN, String errorMessage,
			Object o, LogManager.Level severity, Object logger) {
		System.out.println("DefaultLogger:" + o);		
	}
}
