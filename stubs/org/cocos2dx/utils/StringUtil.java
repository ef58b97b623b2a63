/* Stand-in for the Cocos2d-x project template's StringUtil. */
package org.cocos2dx.utils;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
