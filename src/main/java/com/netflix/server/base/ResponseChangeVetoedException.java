/*
 * Unchecked exception reporting that one or more listeners rejected a change of some mutation type
 * to a response entity. It keeps the entity and the type, and it reduces the listeners to their
 * class names at construction.
 */
package com.netflix.server.base;

import com.netflix.server.base.listeners.MutatedEntity;
import com.netflix.server.base.listeners.MutationType;
import com.netflix.server.base.listeners.ResponseChangeListener;

import java.util.List;

public class ResponseChangeVetoedException extends RuntimeException {
	private final MutatedEntity entity;
	private final MutationType type;
	private final String[] listeners;

	public ResponseChangeVetoedException(MutatedEntity entity, MutationType type, List<ResponseChangeListener> listeners) {
		super(String.format("Response change of type %s for entity %s rejected by listeners: %s", type, entity, listeners));
		this.entity = entity;
		this.type = type;
		// The message formats the list through its toString, while the array keeps only class
		// names, in list order.
		this.listeners = new String[listeners.size()];
		for (int i = 0, listenersSize = listeners.size(); i < listenersSize; i++) {
			ResponseChangeListener listener = listeners.get(i);
			this.listeners[i] = listener.getClass().getName();
		}
	}

	public MutatedEntity getEntity() {
		return entity;
	}

	public MutationType getType() {
		return type;
	}

	/**
	 * Returns the internal array itself, so changes a caller makes to it are visible to every
	 * later caller.
	 */
	public String[] getListeners() {
		return listeners;
	}
}
