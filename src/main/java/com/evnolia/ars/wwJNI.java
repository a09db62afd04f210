package com.evnolia.ars;

/**
 * wwJNI Interface for JNI access of Windows Internal Parameters
 *
 */

public class wwJNI
{
	/**
	 * Both getParamValue and setParamValue are implemented in native code.
	 */
	public static native String getParamValue(String param);
	public static native void setParamValue(String param, String value);

	public static native void setParamValue(String param, int value);
}
