/*
 * Fixed Integer-ID display-mode constants, each a private Value that reports VGenreDisplayMode as
 * its base type.
 */
package com.netflix.type;

public interface VGenreDisplayMode extends IdObject<Integer, VGenreDisplayMode>
{
	final class Value extends AbstractIdObject<Integer, VGenreDisplayMode> implements VGenreDisplayMode
	{
		private Value(Integer id)
		{
			super(id);
		}

		private Value(int id)
		{
			this(Integer.valueOf(id));
		}

		public Class<VGenreDisplayMode> getBaseType()
		{
			return VGenreDisplayMode.class;
		}
	}

	VGenreDisplayMode JUST_FOR_KIDS = new Value(1);
	VGenreDisplayMode UI_MENU_OVERRIDE = new Value(2);

	/**
	 * DEFAULT is deprecated but is still constructed along with the other constants.
	 */
	@Deprecated
	VGenreDisplayMode DEFAULT = new Value(0);
}
