package com.netflix.custeng.subscriber.model.mutations;

/**
 * Defines possible email statuses for a customer
 */
public enum CustomerEmailStatus {
	/**
	 * Only two states exist; there is no unknown or pending value.
	 */
	GoodEmail,
	BadEmail
}
