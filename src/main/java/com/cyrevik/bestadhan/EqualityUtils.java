package com.cyrevik.bestadhan;

final class EqualityUtils {
	/**
	 * Null-safe equals: two nulls are equal.
	 */
	static boolean areEqual(Object a, Object b) {
		return a==null ? b==null : a.equals(b);
	}
}
