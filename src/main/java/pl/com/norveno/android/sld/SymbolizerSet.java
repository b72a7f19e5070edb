/*
 * Groups symbolizers into four kind-specific lists (point, line, polygon, text) and moves them
 * across Android Parcels as one object. Callers fill the lists through the add methods, empty them
 * with the clear methods and read them through getters that return the lists themselves. The
 * parcel format is four typed lists in the fixed order point, line, polygon, text, which both
 * writeToParcel and the Parcel constructor follow.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SymbolizerSet implements Parcelable
{
	protected List<PointSymbolizer> pointSymbolizers;
	protected List<PolygonSymbolizer> polygonSymbolizers;
	protected List<LineSymbolizer> lineSymbolizers;
	protected List<TextSymbolizer> textSymbolizers;

	public SymbolizerSet() {
		pointSymbolizers = new ArrayList<PointSymbolizer>();
		polygonSymbolizers = new ArrayList<PolygonSymbolizer>();
		lineSymbolizers = new ArrayList<LineSymbolizer>();
		textSymbolizers = new ArrayList<TextSymbolizer>();
	}

	public SymbolizerSet(Parcel in) {
		// Runs the default constructor first because readTypedList fills an existing list and
		// needs all four lists to be non-null.
		this();
		// The read order point, line, polygon, text differs from the field declaration order but
		// matches writeToParcel; swapping two lines would hand one list's data to the wrong
		// CREATOR.
		in.readTypedList(pointSymbolizers, PointSymbolizer.CREATOR);
		in.readTypedList(lineSymbolizers, LineSymbolizer.CREATOR);
		in.readTypedList(polygonSymbolizers, PolygonSymbolizer.CREATOR);
		in.readTypedList(textSymbolizers, TextSymbolizer.CREATOR);
	}

	protected SymbolizerSet(SymbolizerSet other) {
		// Lists start empty, with initial capacities taken from the other set's list sizes.
		pointSymbolizers = new ArrayList<PointSymbolizer>(other.pointSymbolizers.size());
		polygonSymbolizers = new ArrayList<PolygonSymbolizer>(other.polygonSymbolizers.size());
		lineSymbolizers = new ArrayList<LineSymbolizer>(other.lineSymbolizers.size());
		textSymbolizers = new ArrayList<TextSymbolizer>(other.textSymbolizers.size());
	}
	
	public boolean isLabelSymbolizer() {
		// True once the set holds one or more text symbolizers, whatever the other lists contain.
		return !textSymbolizers.isEmpty();
	}
	
	public void addPointSymbolizer(PointSymbolizer pointSymbolizer) {
		this.pointSymbolizers.add(pointSymbolizer);
	}

	public void addPolygonSymbolizer(PolygonSymbolizer polygonSymbolizer) {
		this.polygonSymbolizers.add(polygonSymbolizer);
	}

	public void addLineSymbolizer(LineSymbolizer lineSymbolizer) {
		this.lineSymbolizers.add(lineSymbolizer);
	}

	public void addTextSymbolizer(TextSymbolizer textSymbolizer) {
		this.textSymbolizers.add(textSymbolizer);
	}

	public void clearPointSymbolizers() {
		this.pointSymbolizers.clear();
	}

	public void clearLineSymbolizers() {
		this.lineSymbolizers.clear();
	}

	public void clearPolygonSymbolizers() {
		this.polygonSymbolizers.clear();
	}

	public void clearTextSymbolizers() {
		this.textSymbolizers.clear();
	}

	public List<PointSymbolizer> getPointSymbolizers() {
		// Returns the field itself, as do the other three getters, so additions or removals
		// through the returned list change this set.
		return pointSymbolizers;
	}

	public List<PolygonSymbolizer> getPolygonSymbolizers() {
		return polygonSymbolizers;
	}

	public List<LineSymbolizer> getLineSymbolizers() {
		return lineSymbolizers;
	}

	public List<TextSymbolizer> getTextSymbolizers() {
		return textSymbolizers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(pointSymbolizers);
		dest.writeTypedList(lineSymbolizers);
		dest.writeTypedList(polygonSymbolizers);
		dest.writeTypedList(textSymbolizers);
	}

	public static final Parcelable.Creator<SymbolizerSet> CREATOR =
			new Parcelable.Creator<SymbolizerSet>() {
			    public SymbolizerSet createFromParcel(Parcel in) {
			        return new SymbolizerSet(in);
			    }

			    public SymbolizerSet[] newArray(int size) {
			        return new SymbolizerSet[size];
			    }
			};
}
