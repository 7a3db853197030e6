/*
 * Enumerates the two experience kinds, just_for_kids and regular.
 */
package com.netflix.custeng.subscriber.model;

public enum ExperienceType {

	just_for_kids, regular
	
}
