/*
 * Carries one named attribute value as text, together with its type, and passes it between Android
 * components as a Parcelable. writeToParcel writes the name and value as a two-element string
 * array followed by the type's index. The Parcel constructor reads them back in that same order
 * and restores the type through LayerVectorAttributeType.getAttibuteType.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeValue implements Parcelable {
	private String attrName;
	private String attrTextValue; 
	private LayerVectorAttributeType attrType; 
	    

	public String getAttrName() {
		return attrName;
	}

	public String getAttrTextValue() {
		return attrTextValue;
	}

	public LayerVectorAttributeType getAttrType() {
		return attrType;
	}

	public void setAttrTextValue(String newValue) {
		this.attrTextValue = newValue;
	}
	
	public LayerAttributeValue(String attrName, String attrTextValue,
			LayerVectorAttributeType attrType) {
		super();
		this.attrName = attrName;
		this.attrTextValue = attrTextValue;
		this.attrType = attrType;
	}
	
	public LayerAttributeValue(Parcel in) {
		// Sized 2 to match the array written by writeToParcel, since readStringArray fills an
		// existing array rather than creating one.
		String[] data = new String[2];
		in.readStringArray(data);
		attrName = data[0];
		attrTextValue = data[1];
		attrType = LayerVectorAttributeType.getAttibuteType(in.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeStringArray(new String[] { attrName, attrTextValue });
		dest.writeInt(attrType.index);
	}
	
	public static final Parcelable.Creator<LayerAttributeValue> CREATOR = new Parcelable.Creator<LayerAttributeValue>() {
		public LayerAttributeValue createFromParcel(Parcel in) {
			return new LayerAttributeValue(in);
		}

		public LayerAttributeValue[] newArray(int size) {
			return new LayerAttributeValue[size];
		}
	};

}
