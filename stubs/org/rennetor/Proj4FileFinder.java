/*
 * Stand-in for the file finder of the JNI wrapper of the PROJ library (no native library is to
 * be had): it tells where PROJ's init files (such as "epsg") are, looking in the folder
 * registered by the app, then in PROJ_LIB.
 */
package org.rennetor;

import java.io.File;

public class Proj4FileFinder {

	private static volatile String registeredFolder;

	/**
	 * Makes PROJ look for its init files in the given folder.
	 */
	public static void registerFileFinder(String folderPath) {
		registeredFolder = folderPath;
	}

	/**
	 * The full path of the named init file, or the name itself when it is not found (as PROJ's
	 * own finder answers).
	 */
	public static String findFilePath(String fileName) {
		String[] folders = new String[] { registeredFolder, System.getenv("PROJ_LIB") };
		for (String folder : folders) {
			if (folder != null) {
				File file = new File(folder, fileName);
				if (file.isFile()) {
					return file.getAbsolutePath();
				}
			}
		}
		return fileName;
	}
}
