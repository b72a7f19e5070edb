package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's set of styles: the names of the styles whose layers are drawn as AML points
 * (on top of the other vector layers), and whether parsed styles must be read again.
 */
public class StyleSet {

	private static final StyleSet INSTANCE = new StyleSet();

	private final List<String> amlPoints = new ArrayList<String>();
	private volatile boolean stylesNeedsRefresh = false;

	private StyleSet() {
	}

	public static StyleSet getInstance() {
		return INSTANCE;
	}

	public List<String> getAMLPoints() {
		return amlPoints;
	}

	public void setStylesNeedsRefresh(boolean stylesNeedsRefresh) {
		this.stylesNeedsRefresh = stylesNeedsRefresh;
	}
}
