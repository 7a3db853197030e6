/*
 * Fixed Integer-ID role constants whose constructor records each instance in a static map. A
 * static manager answers ID lookups from that map and returns null when the ID is absent or the
 * instance is not of the requested type.
 */
package com.netflix.type;

import java.util.HashMap;
import java.util.Map;

public interface VRole extends IdObject<Integer, VRole>
{
	final class Value extends AbstractIdObject<Integer, VRole> implements VRole
	{
		/**
		 * Must be declared before the static block, because reading ACTOR runs the constructors
		 * that put into this map.
		 */
		private static final Map<Integer, Value> VALUES = new HashMap<Integer, Value>();

		private static final IdObjectManager<Integer, VRole> MANAGER = new AbstractIdObjectManager<Integer, VRole>(Integer.class, VRole.class)
		{
			public <T extends VRole> T findObject(Integer id, Class<T> desiredType, boolean shouldStore)
			{
				Value obj = VALUES.get(id);
				if (obj != null && desiredType.isInstance(obj))
				{
					return desiredType.cast(obj);
				}
				return null;
			}
		};

		static IdObjectManager<Integer, VRole> getManager() { return MANAGER; }

		private Value(Integer id)
		{
			super(id);
			VALUES.put(id, this);
		}

		private Value(int id)
		{
			this(Integer.valueOf(id));
		}

		public Class<VRole> getBaseType()
		{
			return VRole.class;
		}

		// TypeManager registers MANAGER before anything may have read a constant; reading one
		// initializes VRole, whose constants fill VALUES, so lookups by ID find them.
		static
		{
			// The local is discarded; only the read matters.
			Object first = ACTOR;
		}
	}

	VRole ACTOR = new Value(103);
	VRole DIRECTOR = new Value(104);
	VRole WRITER = new Value(105);
	VRole PRODUCER = new Value(106);
	VRole CREW = new Value(107);
	VRole CREATOR = new Value(108);
}
