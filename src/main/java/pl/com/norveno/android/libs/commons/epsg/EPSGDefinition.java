package pl.com.norveno.android.libs.commons.epsg;

/**
 * A coordinate system of the EPSG file: its code and name.
 */
public class EPSGDefinition {

	private final String code;
	private final String name;

	public EPSGDefinition(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
