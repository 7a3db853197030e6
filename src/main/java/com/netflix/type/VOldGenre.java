/*
 * Defines fixed VOldGenre constants, each a Value wrapping an Integer ID that is handed to
 * AbstractIdObject. Unlike VRole, Value keeps no ID map and no manager, so the constants are
 * reachable only through these fields.
 */
package com.netflix.type;

public interface VOldGenre extends IdObject<Integer, VOldGenre>
{
	/**
	 * Final with private constructors, so the constants below are its only instances.
	 */
	final class Value extends AbstractIdObject<Integer, VOldGenre> implements VOldGenre
	{
		private Value(Integer id)
		{
			super(id);
		}

		/**
		 * The int overload boxes the literal, letting each constant pass a plain number.
		 */
		private Value(int id)
		{
			this(Integer.valueOf(id));
		}

		/**
		 * Reports the interface, not Value, as the base type.
		 */
		public Class<VOldGenre> getBaseType()
		{
			return VOldGenre.class;
		}
	}

	/**
	 * IDs are sparse and not sorted by any rule shown here; each appears once. Declaration order
	 * is the order of initialization.
	 */
	VOldGenre ACTION = new Value(296);
	VOldGenre CHILDREN_FAMILY = new Value(302);
	VOldGenre CLASSIC = new Value(306);
	VOldGenre COMEDY = new Value(307);
	VOldGenre DRAMA = new Value(315);
	VOldGenre GAY_LESBIAN = new Value(330);
	VOldGenre HORROR = new Value(338);
	VOldGenre INDEPENDENT = new Value(343);
	VOldGenre ROMANCE = new Value(371);
	VOldGenre SCIFI_FANTASY = new Value(373);
	VOldGenre TEEN_COMEDY = new Value(385);
	VOldGenre THRILLER = new Value(387);
	VOldGenre ALIEN_SCIFI = new Value(622);
	VOldGenre ANIME = new Value(623);
	VOldGenre DOCUMENTARY = new Value(864);
	VOldGenre KIDS_TV = new Value(1087);
	VOldGenre TEEN_DRAMA = new Value(1126);
	VOldGenre FAMILY_ANIMATION = new Value(1325);
	VOldGenre ANIMATION_FOR_GROWNUPS = new Value(1326);
	VOldGenre STUDIO_MIRAMAX = new Value(1504);
	VOldGenre FAITH_SPIRITUALITY = new Value(2108);
	VOldGenre SPORTS_STORIES = new Value(2166);
	VOldGenre SPORTS_AND_FITNESS = new Value(2190);
	VOldGenre TELEVISION = new Value(2197);
	VOldGenre SPECIAL_INTEREST = new Value(2223);
	VOldGenre MARTIALARTS_BOXING_WRESTLING = new Value(2307);
	VOldGenre MUSIC_AND_MUSICALS = new Value(2310);
	VOldGenre BLU_RAY = new Value(2444);
	VOldGenre FOREIGN = new Value(2514);
	VOldGenre INDIAN = new Value(2526);
	VOldGenre CDN_LIMELIGHT = new Value(2605);

	/**
	 * Deprecated constants are still constructed whenever the interface initializes.
	 */
	@Deprecated VOldGenre NICKELODEON = new Value(1088);
	@Deprecated VOldGenre CARTOON = new Value(1089);
	@Deprecated VOldGenre A_AND_E = new Value(1091);
	@Deprecated VOldGenre BBC = new Value(1092);
	@Deprecated VOldGenre PBS = new Value(1093);
	@Deprecated VOldGenre HBO = new Value(1094);
	@Deprecated VOldGenre MTV = new Value(1095);
	@Deprecated VOldGenre NATIONAL_GEO = new Value(1096);
	@Deprecated VOldGenre DISCOVERY = new Value(1097);
	@Deprecated VOldGenre DECADE_COLLECTIONS = new Value(1159);
	@Deprecated VOldGenre ABC = new Value(1273);
	@Deprecated VOldGenre CBS = new Value(1275);
	@Deprecated VOldGenre HISTORY = new Value(1279);
	@Deprecated VOldGenre NBC = new Value(1280);
	@Deprecated VOldGenre SHOWTIME = new Value(1282);
	@Deprecated VOldGenre TLC = new Value(1283);
	@Deprecated VOldGenre TV_SCIFI = new Value(1310);
	@Deprecated VOldGenre NETFLIX_FIRST = new Value(1410);
	@Deprecated VOldGenre FOX = new Value(1446);
	@Deprecated VOldGenre WB = new Value(1450);
	@Deprecated VOldGenre WGBH = new Value(2086);
	@Deprecated VOldGenre HD_DVD = new Value(2442);
}
