package org.rennetor;

public class Proj4Version {

	private static final int wrapperVersionId = 20130312;
	private static final String wrapperVersionNumber = "4.7.0.0";

	static {
		// Runs once when the class is initialized, so the native methods below are reachable only
		// after Proj4.loadLibrary() has run.
		Proj4.loadLibrary();
	}

	/**
	 * Gets the numeric version of the (Java) Proj4 Wrapper.
	 * 
	 * @return The numeric version number.
	 */
	public static int getWrapperVersionId() {
		return wrapperVersionId;
	}

	/**
	 * Gets the dot separated version of the (Java) Proj4 Wrapper.
	 * 
	 * @return String in dot separated format.
	 */
	public static String getWrapperVersionNumber() {
		return wrapperVersionNumber;
	}

	/**
	 * Gets the numeric version of the native PROJ.
	 * 
	 * @return The numeric version number.
	 */
	public static native int getNativeVersionId();

	/**
	 * Gets the dot separated version of the native PROJ.
	 * 
	 * @return String in dot separated format.
	 */
	public static native String getNativeVersionNumber();

}
