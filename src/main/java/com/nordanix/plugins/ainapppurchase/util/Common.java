package com.nordanix.plugins.ainapppurchase.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Common static methods
 *
 */
public class Common {

	/**
	 * If {@code requirement} is false, then throws {@link IllegalArgumentException}.
	 * This method could be used at the beginning of methods to ensure that arguments meet the
	 * method's documented requirements.
	 * 
	 * @param requirement Logical requirements
	 */
	public static void require(final boolean requirement) {
		if (!requirement) {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * If {@code requirement} is false, then throws {@link IllegalArgumentException}.
	 * This method could be used at the beginning of methods to ensure that arguments meet the
	 * method's documented requirements.
	 *
	 * @param requirement Logical requirements
	 * @param message A message text describing reason for violation of the requirements. May be null.
	 */
	public static void require(final boolean requirement, final String message) {
		if (!requirement) {
			// The message is optional. A null message gives an exception with no detail text.
			throw (message != null) ? new IllegalArgumentException(message) : new IllegalArgumentException();
		}
	}

	/**
	 * Throws throwable if it is an instance of {@link Error} or {@link RuntimeException},
	 * otherwise wraps it into {@link RuntimeException} and throws that.
	 * 
	 * @param throwable Throwable to process
	 * @return never returns normally
	 */
	public static RuntimeException propagate(final Throwable throwable) {
		// This always throws. The declared return type lets callers write "throw propagate(t)" so
		// the compiler sees the branch end.
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		}
		// Checked exceptions are wrapped so callers need no throws clause. The original stays
		// available as the cause.
		throw new RuntimeException(throwable);
	}

	/**
	 * Posts Runnable on UI thread.
	 *
	 * @param runnable Runnable
	 *
	 * @throws java.lang.IllegalStateException if failed to post runnable
	 */
	public static void runOnUIThread(final Runnable runnable) {
		Common.require(runnable != null, "runnable == null");
		final Handler h = new Handler(Looper.getMainLooper());
		// Handler.post returns false when the main looper is exiting.
		if (!h.post(runnable)) {
			throw new java.lang.IllegalStateException("Failed to post runnable");
		}
	}

	/**
	 * Returns null for an empty string, the string itself otherwise.
	 */
	public static String emptyToNull(final String s) {
		return (s == null || s.isEmpty()) ? null : s;
	}

	/**
	 * Helper function.
	 *
	 * @param obj Object to convert to string
	 * @return string representation, empty string if input object is null
	 */
	public static String str(final Object obj) {
		// Null maps to an empty string, not "null".
		return (obj != null) ? obj.toString() : "";
	}

	/**
	 * Helper function.
	 *
	 * @param objs Objects to convert to string
	 * @return string representation
	 */
	public static String str(final Object... objs) {
		final StringBuilder sb = new StringBuilder();
		// Nulls add nothing, so str("a", null, "b") gives "ab".
		for(Object obj : objs) {
			sb.append(str(obj));
		}
		return sb.toString();
	}

	/**
	 * Helper function
	 *
	 * @param obj
	 * @return Class of object or null if {@code obj} is null
	 */
	public static Class cls(final Object obj) {
		return (obj != null) ? obj.getClass() : null;
	}

	/**
	 * Helper function
	 *
	 * @param a
	 * @param b
	 * @param <T>
	 * @return {@code a} if it is not null, {@code b} otherwise
	 */
	public static <T> T or(final T a, final T b) {
		return (a == null) ? b : a;
	}

	/**
	 * Helper function. Retrieves item of the map using provided key.
	 * Returns null in case {@code map} is null or key not present in the map.
	 *
	 * @param map Map
	 * @param key Key
	 * @param <T>
	 * @param <V>
	 * @return item from the map corresponding to the key or null.
	 */
	public static<T, V> V get(final Map<T, V> map, final T key) {
		return get(map, key, null);
	}

	/**
	 * Helper function. Retrieves item of the map using provided key.
	 * Returns {@code dflt} in case {@code map} is null or key not present in the map.
	 *
	 * @param map Map
	 * @param key Key
	 * @param dflt Default value to return if {@code map} is null or key is not present in {@code map}
	 * @param <T>
	 * @param <V>
	 * @return item from the map corresponding to the key or {@code dflt}.
	 */
	public static<T, V> V get(final Map<? extends T, ? extends V> map, final T key, final V dflt) {
		// A null key returns the default without touching the map, so maps that reject null keys
		// never see one.
		if (map != null && key != null) {
			final V v = map.get(key);
			// containsKey separates a key mapped to null, which returns null, from a missing key,
			// which returns dflt. For example, {k=null} with dflt "x" gives null for k.
			if (v != null || map.containsKey(key)) {
				return v;
			}
		}
		return dflt;
	}

	/**
	 * Helper function. Retrieves item of the array using provided index.
	 * Returns null in case {@code array} is null or {@code index} is out of bounds.
	 *
	 * @param array
	 * @param index
	 * @param <T>
	 * @return item of the array
	 */
	public static<T> T get(final T[] array, final int index) {
		// A null array or an out-of-range index, including a negative one, returns null instead of
		// throwing.
		return (array != null && index >= 0 && index < array.length) ? array[index] : null;
	}

	/**
	 * Helper function. Returns string representation of the collection objects, each elements converted
	 * to string using {@code str(Object)} and is separated by {@code delim}.
	 *
	 * @param delim Element delimiter
	 * @param coll Elements
	 * @param <T>
	 * @return String representation of array
	 */
	public static<T> String stringJoin(final Object delim, final Iterable<T> coll) {
		String res;
		if (coll != null) {
			final StringBuilder sb = new StringBuilder();
			final String strDelim = str(delim);
			boolean first = true;
			for (final T e : coll) {
				// The delimiter goes only between elements. For example, [a, null, c] with "|"
				// gives "a||c", and an empty collection gives "".
				if (!first) {
					sb.append(strDelim);
				}
				first = false;
				sb.append(str(e));
			}
			res = sb.toString();
		}
		else {
			res = "";
		}
		return res;
	}

	/**
	 * Helper function. Returns string representation of the array elements, each elements converted
	 * to string using {@code str(Object)} and is separated by {@code delim}.
	 *
	 * @param delim Element delimiter
	 * @param array Elements
	 * @param <T>
	 * @return String representation of array
	 */
	@SafeVarargs
	public static<T> String stringJoin(final Object delim, final T... array) {
		// A null array reference makes Arrays.asList throw NullPointerException. A single null
		// element passed as varargs gives "".
		return stringJoin(delim, Arrays.asList(array));
	}

	/**
	 * @param coll Collection to partition. Null and empty collection is treated the same.
	 * @param n Partition size. If <= 0 then empty list is returned.
	 * @param <T>
	 * @return Collection partitioned on list of lists where each inner list is of size {@code n} or less in case of last list.
	 */
	public static<T> List<List<T>> partition(final List<T> coll, final int n) {
		List<List<T>> res;
		if (coll == null || coll.isEmpty() || n <= 0) {
			res = Collections.emptyList();
		}
		else {
			res = new ArrayList<List<T>>();
			// Chunks are subList views backed by coll, not copies, so changing coll invalidates
			// them. For example, size 5 with n=2 gives [0,2), [2,4) and [4,5).
			for (int i = 0; i < coll.size(); i += n) {
				// Math.min trims the last chunk to the remaining elements.
				res.add(coll.subList(i, Math.min(i + n, coll.size())));
			}
		}
		return res;
	}


}
