/*
 * Deprecated static entry point that sends keyspace lookup and HTML rendering to the
 * NFAstyanaxManager singleton; shutdown() does nothing.
 */
package com.netflix.cassandra;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.io.PrintWriter;

/*******************************
 * Factory for managing access to Cassandra
 *******************************/
@Deprecated
public class KeyspaceFactory {

	/**
	 * Only static methods are exposed, so the constructor is private to prevent instances.
	 */
	private KeyspaceFactory() {
	}

	public static Keyspace openKeyspace(String clName, String ksName)
			throws ConnectionException {
		return NFAstyanaxManager.getInstance().getKeyspace(clName, ksName);
	}

	public static void shutdown() {
	}

	public static void writeToHtml(PrintWriter out) {
		NFAstyanaxManager.getInstance().writeToHtml(out);
	}
}
