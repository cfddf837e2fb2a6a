package com.garnevik.specimen.everytrail.util;

/**
 * Base64 for the Basic authorization header of EveryTrailAPI's uploads.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
