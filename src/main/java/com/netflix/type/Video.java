/*
 * Video.Manager is a non-instantiable holder of static shortcuts that fix the base type to Video
 * and forward lookups, batch lookups, conversions, encoding and decoding to TypeManager. Array
 * overloads wrap their argument with Arrays.asList and call the matching Iterable form.
 */
package com.netflix.type;

import java.util.Arrays;
import java.util.List;

public interface Video extends IdObject<Integer, Video>
{
	public static final class Manager
	{
		/**
		 * The private constructor prevents instances; every member is static.
		 */
		private Manager()
		{
		}

		public static Video findObject(Integer id)
		{
			return TypeManager.findObject(Video.class, id);
		}

		/**
		 * Narrows the result to desiredType, which must extend Video.
		 */
		public static <T extends Video> T findObject(Integer id, Class<T> desiredType)
		{
			return TypeManager.findObject(Video.class, id, desiredType);
		}

		public static List<Video> findObjects(Iterable<? extends Integer> ids)
		{
			return TypeManager.findObjects(Video.class, ids);
		}

		public static <T extends Video> List<T> findObjects(Iterable<? extends Integer> ids, Class<T> desiredType)
		{
			return TypeManager.findObjects(Video.class, ids, desiredType);
		}

		public static <T extends Video> List<T> findObjects(Iterable<? extends Integer> ids, Class<T> desiredType, boolean skipMissing)
		{
			return TypeManager.findObjects(Video.class, ids, desiredType, skipMissing);
		}

		/**
		 * Arrays.asList throws NullPointerException on a null array before TypeManager is reached.
		 */
		public static List<Video> findObjects(Integer[] ids)
		{
			return TypeManager.findObjects(Video.class, Arrays.asList(ids));
		}

		public static <T extends Video> List<T> findObjects(Integer[] ids, Class<T> desiredType)
		{
			return TypeManager.findObjects(Video.class, Arrays.asList(ids), desiredType);
		}

		public static <T extends Video> List<T> findObjects(Integer[] ids, Class<T> desiredType, boolean skipMissing)
		{
			return TypeManager.findObjects(Video.class, Arrays.asList(ids), desiredType, skipMissing);
		}

		public static <T extends Video> List<T> convert(Iterable<? extends Video> videos, Class<T> desiredType)
		{
			return TypeManager.convert(Video.class, videos, desiredType);
		}

		public static <T extends Video> List<T> convert(Iterable<? extends Video> videos, Class<T> desiredType, boolean skipMissing)
		{
			return TypeManager.convert(Video.class, videos, desiredType, skipMissing);
		}

		public static <T extends Video> List<T> convert(Video[] videos, Class<T> desiredType)
		{
			return TypeManager.convert(Video.class, Arrays.asList(videos), desiredType);
		}

		public static <T extends Video> List<T> convert(Video[] videos, Class<T> desiredType, boolean skipMissing)
		{
			return TypeManager.convert(Video.class, Arrays.asList(videos), desiredType, skipMissing);
		}

		/**
		 * Unlike decode, this passes no base type; TypeManager works from the video itself.
		 */
		public static String encode(Video video)
		{
			return TypeManager.encode(video);
		}

		/**
		 * Passes Video.class so the decoded object is typed as a Video.
		 */
		public static Video decode(String str)
		{
			return TypeManager.decode(str, Video.class);
		}
	}
}
