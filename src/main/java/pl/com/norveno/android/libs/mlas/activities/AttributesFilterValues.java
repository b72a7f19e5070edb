/*
 * Holds one attribute's filter: either a typed value with its comparison sign or a list of chosen
 * values, depending on which public constructor built it. It is Serializable, which
 * AttributesFilter relies on when it puts its map in bundles, and also Parcelable through CREATOR
 * and writeToParcel.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class AttributesFilterValues implements Parcelable, Serializable {

	String value;
	String sign;
	ArrayList<String> values;	
	
	public AttributesFilterValues(ArrayList<String> values) {
		this.values = values;
	}
	
	public AttributesFilterValues(String value, String sign) {
		this.value = value;
		this.sign = sign;
	}
	
	public static final Parcelable.Creator<AttributesFilterValues> CREATOR = new Parcelable.Creator<AttributesFilterValues>() {

		public AttributesFilterValues createFromParcel(Parcel source) {
			return new AttributesFilterValues(source);
		}

		public AttributesFilterValues[] newArray(int size) {
			return new AttributesFilterValues[size];
		}
	};
	
	
	/**
	 * Reads in the order writeToParcel writes: value, sign, then the list into a fresh ArrayList.
	 */
	private AttributesFilterValues(Parcel in) {
		value = in.readString();
		sign = in.readString();
		values = new ArrayList<String>();
		in.readStringList(values);
	}
	
	public void setAttributesFilterValues(ArrayList<String> values) {
		this.values = values;
	}
	
	public void setAttributesFilterValue(String value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
		dest.writeString(sign);
		dest.writeStringList(values);
		
	}
}
