/*
 * Categories a Metric can carry; Metric and its Builder default to APPLICATION.
 */
package com.netflix.monitoring.plugins;

public enum MetricCategory {
	EPIC, TOMCAT, GC, APPLICATION
}
