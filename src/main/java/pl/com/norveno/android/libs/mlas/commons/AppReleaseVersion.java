package pl.com.norveno.android.libs.mlas.commons;

/**
 * A release of the app: its identifier and its name.
 */
public class AppReleaseVersion {

	public final String id;
	public final String name;

	public AppReleaseVersion(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
