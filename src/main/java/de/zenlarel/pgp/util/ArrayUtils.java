package de.zenlarel.pgp.util;

/**
 * 
 * Some utility methods for array comparison
 * 
 *
 */
public class ArrayUtils {


	/**
	 * checks whether the object appears more than once in the array
	 * 
	 * @param array the array to search
	 * @param object the object to look for
	 * @return true if the object appears more (strict) than once
	 * @deprecated
	 */
	@Deprecated
	public static boolean appearsMultipleTimes(Object[] array, Object object) {
		// A null element in the array throws NullPointerException.
		int appereances = 0;
		for(Object o : array) {
			if (o.equals(object)) {
				appereances++;
			}
		}
		if (appereances > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Counts elements equal to either object. For example, [a, b] with (a, b) gives true.
	 */
	public static boolean appearsMultipleTimes(Object[] array, Object object, Object object2) {
		int appereances = 0;
		for(Object o : array) {
			if (o.equals(object) || o.equals(object2)) {
				appereances++;
			}
		}
		if (appereances > 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the first matching index, or -1 when there is no match.
	 */
	public static int appearsAt(Object[] array, Object object) {
		for(int i=0; i<array.length; i++) {
			if(array[i].equals(object)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compares every pair, so the cost grows quadratically. Empty and one-element arrays return
	 * true.
	 */
	public static boolean onlyUniqueElements(String[] array) {

		for(int i=0; i<array.length; i++) {
			String o = array[i];
			for(int j=0; j<array.length; j++) {
				if (o.equals(array[j]) && i != j) {
					return false;
				}
			}
		}
		return true;
	}
}
