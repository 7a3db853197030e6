package com.netflix.build;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Echo;

/**
 * 
 * Modifies the "log level" of your ant output.  When you push a
 * log level, the level will apply to all future statements from this
 * point until you POP, which restores the previous level.
 *
 * <p>Example:
 * <pre>
 *	<target name="foo">
 *		<setloglevel level="WARN"/>
 *		<!-- only warnings and errors so far -->
 *
 *		<setloglevel level="POP"/>
 *		<!-- previous level again -->
 *	</target>
 * </pre>
 * </p>
 */
public class SetLogLevelTask extends Task {

	private Integer logLevel;
	private Action action;
	
	public static enum Action {
		PUSH,
		POP
	}
	
	/**
	 * Static, so every instance of this task in the JVM shares one stack, and a PUSH in one target
	 * is undone by a POP in any other.
	 */
	private static Deque<Integer> logLevelStack = new ArrayDeque<Integer>();
	
	public void execute() {
		if (action == null) {
			throw new BuildException("You must specify a log level or POP");
		}
		if (action == Action.POP) {
			// An empty stack becomes a build error instead of letting pop() throw.
			if (logLevelStack.peek() == null) {
				throw new BuildException("There's nothing to POP");
			}
			applyLogLevel(logLevelStack.pop());
		} else {
			// The current level is saved before the new one is applied, so that POP restores what
			// was in effect.
			logLevelStack.push(findLogLevel());
			applyLogLevel(logLevel);
		}
	}
	
	/**
	 * Returns the level of the first BuildLogger whose msgOutputLevel is readable and non-null,
	 * and fails the build if none is.
	 */
	protected Integer findLogLevel() {
		Vector listeners = getProject().getBuildListeners();
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			BuildListener listener = (BuildListener) i.next();
			if (listener instanceof BuildLogger) {
				BuildLogger logger = (BuildLogger)listener;
				try {
					// Read the logger's private output level via reflection
					Field outputLevelField = FieldUtils.getField(logger.getClass(), "msgOutputLevel", true);
					outputLevelField.setAccessible(true);
					Integer foundLogLevel = (Integer) outputLevelField.get(logger);
					if (foundLogLevel == null) {
						continue;
					}
					return foundLogLevel;
				} catch (Exception ex) {
					// not readable on this logger, try the next one
				}
			}
		}
		throw new BuildException("Unable to find existing log level");
	}
	
	/**
	 * Every BuildLogger gets this level, though only one was read when pushing.
	 */
	protected void applyLogLevel(Integer preferredLogLevel) {
		Vector listeners = getProject().getBuildListeners();
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			BuildListener listener = (BuildListener) i.next();
			if (listener instanceof BuildLogger) {
				BuildLogger logger = (BuildLogger)listener;
				logger.setMessageOutputLevel(preferredLogLevel);
			}
		}
	}
	
	public void setLevel(String level) {
		// Map the level name to its message output level number via Echo's levels.
		
		if (level.equalsIgnoreCase("POP")) {
			action = Action.POP;
		} else if (level.equalsIgnoreCase("NONE")) {
			// -1 is below Ant's lowest level, error (0), so no message passes.
			logLevel = -1;
			action = Action.PUSH;
		} else {
			Echo.EchoLevel echoLevel = (Echo.EchoLevel) Echo.EchoLevel.getInstance(Echo.EchoLevel.class, level);
			logLevel = echoLevel.getLevel();
			action = Action.PUSH;
		}
	}
}
