/*
 * Severity levels in declaration order, least severe first and OFF highest.
 */
package com.netflix.sysutil.logging;

public enum BasicLoggingLevelType
{
   FINEST, FINER, FINE, INFO, WARNING, ERROR, OFF
}
