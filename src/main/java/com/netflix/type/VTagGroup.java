/*
 * Fixed VTagGroup constants with contiguous IDs 1 through 25, each a private Value reporting
 * VTagGroup as its base type. No map or manager is kept here.
 */
package com.netflix.type;

public interface VTagGroup extends IdObject<Integer, VTagGroup>
{
	/**
	 * Private constructors make the constants below its only instances.
	 */
	final class Value extends AbstractIdObject<Integer, VTagGroup> implements VTagGroup
	{
		private Value(Integer id)
		{
			super(id);
		}

		/**
		 * Boxes the literal so each constant can pass a plain int.
		 */
		private Value(int id)
		{
			this(Integer.valueOf(id));
		}

		public Class<VTagGroup> getBaseType()
		{
			return VTagGroup.class;
		}
	}

	VTagGroup DEMOGRAPHIC_CULTURES = new Value(1);
	VTagGroup DEMOGRAPHIC_AGES = new Value(2);
	VTagGroup ERAS = new Value(3);
	VTagGroup COGNITIVE_EMOTIONAL_LOAD = new Value(4);
	VTagGroup MOODS = new Value(5);
	VTagGroup MPAA = new Value(6);
	VTagGroup STYLES = new Value(7);
	VTagGroup QUALITY = new Value(8);
	VTagGroup LOCATION_ERA = new Value(9);
	VTagGroup ALL_LANGUAGES = new Value(10);
	VTagGroup NON_FOREIGN_LANGUAGES_WRT_US = new Value(11);
	VTagGroup FOREIGN_LANGUAGES_WRT_US = new Value(12);
	VTagGroup CHANNELS = new Value(13);
	VTagGroup STORYLINES = new Value(14);
	VTagGroup ACTORS = new Value(15);
	VTagGroup DIRECTORS = new Value(16);
	VTagGroup TODDS_CORE_GENRES = new Value(17);
	VTagGroup GENRES = new Value(18);
	VTagGroup STORY_SOURCES = new Value(19);
	VTagGroup CHILDREN_AND_FAMILY = new Value(20);
	VTagGroup MEDIA = new Value(21);
	VTagGroup SUPER_MOODS = new Value(22);
	VTagGroup CREATORS = new Value(23);
	VTagGroup PROVENANCE = new Value(24);
	VTagGroup JUST_FOR_KIDS_CHARACTERS = new Value(25);
}
