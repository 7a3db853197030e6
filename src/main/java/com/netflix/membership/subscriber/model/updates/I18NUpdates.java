/*
 * Holds a customer's country and language updates, keyed by the three constant field names.
 */
package com.netflix.membership.subscriber.model.updates;

public class I18NUpdates extends UpdatesContainer {

	public final static String CNTR_SIGNUP = "cntrSignup";
	public final static String CNTR_OF_REG = "cntrReg";
	public final static String PRIM_LANG = "primLang";

	public I18NUpdates() {
		super();
	}
	
}
