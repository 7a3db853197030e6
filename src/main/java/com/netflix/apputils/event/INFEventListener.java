/*
 * Callback type whose one method, noticeEvent, takes a single event.
 */
package com.netflix.apputils.event;

public interface INFEventListener {
	
	public void noticeEvent(INFEvent e);

}
