package pl.com.norveno.android.libs.commons.util;

/**
 * The heap available to the application, in megabytes (as ActivityManager's memory class), and
 * cache sizes taken as a percentage of it.
 */
public final class DeviceMemoryClass {
	/** Larger heaps are counted as this many megabytes, as on a device with a large heap. */
	private static final int MAX_MEMORY_CLASS = 512;
	private static DeviceMemoryClass instance = null;

	private final int memoryClass;

	private DeviceMemoryClass() {
		long maxMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
		memoryClass = (int) Math.min(maxMb, MAX_MEMORY_CLASS);
	}

	public static synchronized DeviceMemoryClass getInstance() {
		if (instance == null) {
			instance = new DeviceMemoryClass();
		}
		return instance;
	}

	public int getMemoryClass() {
		return memoryClass;
	}

	/**
	 * @param percent share of the memory class, 0..100
	 * @return the size in bytes
	 */
	public int getPercentageCacheSize(int percent) {
		return (int) (memoryClass * 1024L * 1024L * percent / 100L);
	}
}
