/*
 * Visitor.Manager is a non-instantiable holder of static shortcuts that fix the base type to
 * Visitor, with Long IDs, and forward lookups, batch lookups, conversions, encoding and decoding
 * to TypeManager. Array overloads wrap their argument with Arrays.asList and call the matching
 * Iterable form.
 */
package com.netflix.type;

import java.util.Arrays;
import java.util.List;

/**
 * Object type for Visitor entities.
 */
public interface Visitor extends IdObject<Long, Visitor>
{
	public static final class Manager
	{
		/**
		 * The private constructor prevents instances; every member is static.
		 */
		private Manager()
		{
		}

		public static Visitor findObject(Long id)
		{
			return TypeManager.findObject(Visitor.class, id);
		}

		/**
		 * Narrows the result to desiredType, which must extend Visitor.
		 */
		public static <T extends Visitor> T findObject(Long id, Class<T> desiredType)
		{
			return TypeManager.findObject(Visitor.class, id, desiredType);
		}

		public static List<Visitor> findObjects(Iterable<? extends Long> ids)
		{
			return TypeManager.findObjects(Visitor.class, ids);
		}

		public static <T extends Visitor> List<T> findObjects(Iterable<? extends Long> ids, Class<T> desiredType)
		{
			return TypeManager.findObjects(Visitor.class, ids, desiredType);
		}

		public static <T extends Visitor> List<T> findObjects(Iterable<? extends Long> ids, Class<T> desiredType, boolean skipMissing)
		{
			return TypeManager.findObjects(Visitor.class, ids, desiredType, skipMissing);
		}

		/**
		 * Arrays.asList throws NullPointerException on a null array before TypeManager is reached.
		 */
		public static List<Visitor> findObjects(Long[] ids)
		{
			return TypeManager.findObjects(Visitor.class, Arrays.asList(ids));
		}

		public static <T extends Visitor> List<T> findObjects(Long[] ids, Class<T> desiredType)
		{
			return TypeManager.findObjects(Visitor.class, Arrays.asList(ids), desiredType);
		}

		public static <T extends Visitor> List<T> findObjects(Long[] ids, Class<T> desiredType, boolean skipMissing)
		{
			return TypeManager.findObjects(Visitor.class, Arrays.asList(ids), desiredType, skipMissing);
		}

		/**
		 * Converts visitors already in hand to desiredType rather than looking them up by ID.
		 */
		public static <T extends Visitor> List<T> convert(Iterable<? extends Visitor> visitors, Class<T> desiredType)
		{
			return TypeManager.convert(Visitor.class, visitors, desiredType);
		}

		public static <T extends Visitor> List<T> convert(Iterable<? extends Visitor> visitors, Class<T> desiredType, boolean skipMissing)
		{
			return TypeManager.convert(Visitor.class, visitors, desiredType, skipMissing);
		}

		public static <T extends Visitor> List<T> convert(Visitor[] visitors, Class<T> desiredType)
		{
			return TypeManager.convert(Visitor.class, Arrays.asList(visitors), desiredType);
		}

		public static <T extends Visitor> List<T> convert(Visitor[] visitors, Class<T> desiredType, boolean skipMissing)
		{
			return TypeManager.convert(Visitor.class, Arrays.asList(visitors), desiredType, skipMissing);
		}

		/**
		 * Unlike decode, this passes no base type; TypeManager works from the visitor itself.
		 */
		public static String encode(Visitor visitor)
		{
			return TypeManager.encode(visitor);
		}

		/**
		 * Passes Visitor.class so the decoded object is typed as a Visitor.
		 */
		public static Visitor decode(String str)
		{
			return TypeManager.decode(str, Visitor.class);
		}
	}
}
