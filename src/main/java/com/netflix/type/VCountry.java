package com.netflix.type;

import java.util.HashMap;
import java.util.Map;

public interface VCountry extends IdObject<Integer, VCountry>
{
	final class Value extends AbstractIdObject<Integer, VCountry> implements VCountry
	{
		/**
		 * This map is filled only by the Value constructor, so it holds exactly the constants
		 * declared below.
		 */
		private static final Map<Integer, Value> VALUES = new HashMap<Integer, Value>();

		private static final IdObjectManager<Integer, VCountry> MANAGER = new AbstractIdObjectManager<Integer, VCountry>(Integer.class, VCountry.class)
		{
			// shouldStore is ignored. An unknown ID or a type mismatch yields null.
			public <T extends VCountry> T findObject(Integer id, Class<T> desiredType, boolean shouldStore)
			{
				Value obj = VALUES.get(id);
				if (obj != null && desiredType.isInstance(obj))
				{
					return desiredType.cast(obj);
				}
				return null;
			}
		};

		static IdObjectManager<Integer, VCountry> getManager() { return MANAGER; }

		private Value(Integer id)
		{
			super(id);
			// Each constant registers itself as it is built, so findObject can return it by ID,
			// for example 1 gives USA.
			VALUES.put(id, this);
		}

		private Value(int id)
		{
			this(Integer.valueOf(id));
		}

		public Class<VCountry> getBaseType()
		{
			return VCountry.class;
		}

		// TypeManager registers MANAGER before anything may have read a constant; reading one
		// initializes VCountry, whose constants fill VALUES, so lookups by ID find them.
		static
		{
			Object first = USA;
		}
	}

	VCountry USA = new Value(1);
	VCountry GBR = new Value(2);
	VCountry CAN = new Value(3);
}
