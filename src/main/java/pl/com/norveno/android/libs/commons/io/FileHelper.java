package pl.com.norveno.android.libs.commons.io;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;

/**
 * File copying, removal and name helpers of the import and start-up code.
 */
public final class FileHelper {

	private FileHelper() {
	}

	public static void copy(File src, File dst) throws IOException {
		FileUtils.copyFile(src, dst);
	}

	/**
	 * Removes the folder with all it holds; a missing folder is no error.
	 */
	public static void deleteDirectoryWithContent(File dir) {
		FileUtils.deleteQuietly(dir);
	}

	/** The extension without its dot, "" when the name has none. */
	public static String getExtensionOfFile(File file) {
		return FilenameUtils.getExtension(file.getName());
	}

	/** The same file in the same folder, its extension cut off. */
	public static File getFileWithoutExtension(File file) {
		return new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()));
	}
}
