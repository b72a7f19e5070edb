package pl.com.norveno.android.amldata.silp;

import java.util.List;

/**
 * One project asked of the SILP server: the connection, the data parts picked (with their date
 * range, in days back from today) and the options sent with them, and the forest ranges (all when
 * none). An update asks only for what changed in the date range.
 */
public class SilpImportConfig {

	private final SilpConfiguration silpConfig;

	private final boolean update;

	private final int fromDate;

	private final int toDate;

	private final List<SilpImportOptions> selectedLayers;

	private final List<SilpImportOptions> dataOptions;

	private final List<String> forestries;

	public SilpImportConfig(SilpConfiguration silpConfig, boolean update, int fromDate, int toDate,
			List<SilpImportOptions> selectedLayers, List<SilpImportOptions> dataOptions, List<String> forestries) {
		this.silpConfig = silpConfig;
		this.update = update;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.selectedLayers = selectedLayers;
		this.dataOptions = dataOptions;
		this.forestries = forestries;
	}

	public SilpConfiguration getSilpConfig() {
		return silpConfig;
	}

	public boolean isUpdate() {
		return update;
	}

	public int getFromDate() {
		return fromDate;
	}

	public int getToDate() {
		return toDate;
	}

	public List<SilpImportOptions> getSelectedLayers() {
		return selectedLayers;
	}

	public List<SilpImportOptions> getDataOptions() {
		return dataOptions;
	}

	public List<String> getForestries() {
		return forestries;
	}
}
