/*
 * Carries one identified map feature and lets it cross Android component boundaries as a
 * Parcelable. The feature consists of its geometry, item id, layer name and description,
 * measurement-layer flag, geometry attribute type and a list of named attributes. writeToParcel
 * sends the geometry as WKT text plus its SRID, then the scalar fields, then the attribute list.
 * The Parcel constructor reads them back in exactly that order, so both sides must be changed
 * together. Each attribute is itself Parcelable, written as a three-string array followed by its
 * type's index.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class IdentifiedGeometryObject implements Parcelable
{
    private final Geometry geometry;
    private final long itemId;
    private final String layerName;
    private final String layerDescription;
    private final boolean isMeasurementLayer;
    private final LayerVectorAttributeType geometryAttribute;
    /**
     * Mutable list that getAttributes hands out directly; both add methods append to it.
     */
    private final List<IdentifiedGeometryObjectAttribute> attributes;

    public IdentifiedGeometryObject(Geometry geometry, long itemId, String layerName, String layerDescription, LayerVectorAttributeType geometryAttribute, boolean isMeasurementLayer)
    {
        this.geometry = geometry;
        this.itemId = itemId;
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.isMeasurementLayer = isMeasurementLayer;
        this.geometryAttribute = geometryAttribute;
        attributes = new ArrayList<IdentifiedGeometryObjectAttribute>();
    }


    /**
     * Appends a new attribute without checking for duplicate names.
     */
    public void addAttribute(String name, String value, String desc, LayerVectorAttributeType type)
    {
        attributes.add(new IdentifiedGeometryObjectAttribute(name, value, desc, type));
    }

    public Geometry getGeometry()
    {
        return geometry;
    }

    public long getItemId()
    {
        return itemId;
    }

    public String getLayerName()
    {
        return layerName;
    }

    public String getLayerDescription()
    {
        return layerDescription;
    }

    public boolean isMeasurementLayer()
    {
        return isMeasurementLayer;
    }
    
    public LayerVectorAttributeType getGeometryAttribute()
    {
        return geometryAttribute;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object.
     */
    public List<IdentifiedGeometryObjectAttribute> getAttributes()
    {
        return attributes;
    }
    
    public void addAttributes(IdentifiedGeometryObjectAttribute attr)
    {
        attributes.add(attr);
    }

    public static class IdentifiedGeometryObjectAttribute implements Parcelable{
        public String attributeName;
        public String attributeValue;
        public String attributeDescription;
        public LayerVectorAttributeType attributeType;

        public IdentifiedGeometryObjectAttribute(String attributeName, String attributeValue, String attributeDescription, LayerVectorAttributeType attributeType)
        {
            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
            this.attributeType = attributeType;
            this.attributeDescription = attributeDescription;
        }
        
        // PARCELABLE INTERFACE

        public IdentifiedGeometryObjectAttribute(Parcel in) {
            // The array length must match the three strings written by writeToParcel, because
            // readStringArray fills a preallocated array.
            String[] stra = new String[3];
            in.readStringArray(stra);
            attributeName = stra[0];
            attributeValue = stra[1];
            attributeDescription = stra[2];
            
            // Restores the type from the integer index that writeToParcel stores.
            attributeType = LayerVectorAttributeType.getAttibuteType(in.readInt());
        }

        /**
         * 0 means the parcel carries no file descriptors.
         */
        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(new String[] {attributeName, attributeValue, attributeDescription});
            dest.writeInt(attributeType.index);
        }

        /**
         * Parcel uses this to rebuild attributes; it delegates to the Parcel constructor.
         */
        public static final Parcelable.Creator<IdentifiedGeometryObjectAttribute> CREATOR
                = new Parcelable.Creator<IdentifiedGeometryObjectAttribute>() {
            public IdentifiedGeometryObjectAttribute createFromParcel(Parcel in) {
                return new IdentifiedGeometryObjectAttribute(in);
            }

            public IdentifiedGeometryObjectAttribute[] newArray(int size) {
                return new IdentifiedGeometryObjectAttribute[size];
            }
        };
    }

    // PARCELABLE INTERFACE
    
    public IdentifiedGeometryObject(Parcel in) {
        WKTReader reader = new WKTReader();
        Geometry geom = null;
        try {
            geom = reader.read(in.readString());
            // The SRID is applied separately because WKT text does not carry it.
            geom.setSRID(in.readInt());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        geometry = geom;
        itemId = in.readLong();
        layerName = in.readString();
        layerDescription = in.readString();
        // The flag travels as a one-element boolean array to match writeToParcel.
        boolean[] bools = new boolean[1];
        in.readBooleanArray(bools);
        isMeasurementLayer = bools[0];
        geometryAttribute = LayerVectorAttributeType.getAttibuteType(in.readInt());
        attributes = new ArrayList<IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute>();
        // Reads with this class's loader so that the attribute class and its CREATOR can be found.
        in.readList(attributes, getClass().getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        WKTWriter writer = new WKTWriter();
        // geometry and geometryAttribute must be non-null here, because their SRID and index are
        // read directly.
        dest.writeString(writer.write(geometry));
        dest.writeInt(geometry.getSRID());
        dest.writeLong(itemId);
        dest.writeString(layerName);
        dest.writeString(layerDescription);
        dest.writeBooleanArray(new boolean[] {isMeasurementLayer});
        dest.writeInt(geometryAttribute.index);
        
        // Each attribute is written through its own writeToParcel, since every element is
        // Parcelable.
        dest.writeList(attributes);
    }

    /**
     * Parcel uses this to rebuild objects; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<IdentifiedGeometryObject> CREATOR
            = new Parcelable.Creator<IdentifiedGeometryObject>() {
        public IdentifiedGeometryObject createFromParcel(Parcel in) {
            return new IdentifiedGeometryObject(in);
        }

        public IdentifiedGeometryObject[] newArray(int size) {
            return new IdentifiedGeometryObject[size];
        }
    };
}
