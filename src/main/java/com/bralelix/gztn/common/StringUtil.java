/*
 * Treats null, empty and whitespace-only strings alike as blank.
 */
package com.bralelix.gztn.common;

public class StringUtil {	
	
	public static boolean isBlank(String txt){
		return txt == null || "".equals(txt.trim());
	}
}
