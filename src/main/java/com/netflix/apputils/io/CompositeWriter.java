package com.netflix.apputils.io;

import com.netflix.apputils.Composite;
import com.netflix.logging.LogManager;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A generic composite object of multiple Writers where any call to any of
 * the child writers only throws the last exception that the child writers
 * throw.  It is purely a convenience mechanism so that multiple error paths
 * don't have to be written.
 */
public class CompositeWriter extends Writer implements Composite<Writer> {
	
	/**
	 * Starts empty after the no-arg constructor; addChild adds to it.
	 */
	private List<Writer> children;
	
	public CompositeWriter() {
		super();
		children = new ArrayList<Writer>();
	}

    public CompositeWriter(List<Writer> children) {
        super();
        this.children = children;
    }

    /**
     * The given lock is the one addChild synchronizes on.
     */
    public CompositeWriter(Object lock, List<Writer> children) {
        super(lock);
        this.children = children;
    }

    public void addChild(Writer child) {
		synchronized(lock) {
            if(children == null) {
                children = new ArrayList<Writer>();
            }
            children.add(child);
		}
	}

	/**
	 * Returns the list itself, so changes to it change which writers receive output.
	 */
	public List<Writer> getChildren() { return children; }
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Every child is tried even after one fails; only the last IOException is rethrown,
		// earlier ones are only logged at debug.
		IOException e = null;
		for(Writer w : children) {
			try {
				w.write(cbuf, off, len);
			} catch (IOException childException) {
				LogManager.debug(childException);
				e = childException;
			}
		}
		if(e != null)
			throw e;
	}

	@Override
	public void flush() throws IOException {
		// Same rule as write: all children are flushed, last failure wins.
		IOException e = null;
		for(Writer w : children) {
			try {
				w.flush();
			} catch (IOException childException) {
				LogManager.debug(childException);
				e = childException;
			}
		}
		if(e != null)
			throw e;
	}

	@Override
	public void close() throws IOException {
		// Each child is closed even when an earlier one throws, so one failing child does not
		// leave the rest open.
		IOException e = null;
		for(Writer w : children) {
			try {
				w.close();
			} catch (IOException childException) {
				LogManager.debug(childException);
				e = childException;
			}
		}
		if(e != null)
			throw e;
	}

}
