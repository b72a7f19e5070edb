package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a label shows: the values of one or more attribute columns, the texts that join them,
 * and a prefix and suffix (SLD: the mixed content of a TextSymbolizer's Label).
 */
public class LabelContent implements Parcelable {

	private final List<String> labelColumns = new ArrayList<String>();
	/**
	 * labelsConnectors.get(i) stands between column i and column i + 1.
	 */
	private final List<String> labelsConnectors = new ArrayList<String>();
	private String prefix = "";
	private String suffix = "";

	public LabelContent() {
	}

	public List<String> getLabelColumns() {
		return labelColumns;
	}

	public List<String> getLabelsConnectors() {
		return labelsConnectors;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix == null ? "" : suffix;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(labelColumns);
		dest.writeStringList(labelsConnectors);
		dest.writeString(prefix);
		dest.writeString(suffix);
	}

	private LabelContent(Parcel in) {
		in.readStringList(labelColumns);
		in.readStringList(labelsConnectors);
		prefix = in.readString();
		suffix = in.readString();
	}

	public static final Parcelable.Creator<LabelContent> CREATOR = new Parcelable.Creator<LabelContent>() {
		public LabelContent createFromParcel(Parcel in) {
			return new LabelContent(in);
		}

		public LabelContent[] newArray(int size) {
			return new LabelContent[size];
		}
	};
}
