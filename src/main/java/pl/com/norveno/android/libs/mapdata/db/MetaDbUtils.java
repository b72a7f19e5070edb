/*
 * Maps a meta database model class to the name of its identifier field by testing it against a
 * fixed chain of known model classes.
 */
package pl.com.norveno.android.libs.mapdata.db;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;

public class MetaDbUtils {
	
	public static final String getIdFieldNameFor(Class<? extends IdentifiableDbObject<?>> dbModelClass) {
		// Matching uses equals on the exact class, so a class that is not in the chain gets null
		// even if it extends a listed class, and so does a null argument. StyleResource is the
		// only class that gives "name". For example, StyleResource.class returns "name" and
		// Map.class returns "id". Callers must handle a null result.
		return Map.class.equals(dbModelClass) ? "id" :
			MapLayer.class.equals(dbModelClass) ? "id" :
				Style.class.equals(dbModelClass) ? "id" :
					StyleResource.class.equals(dbModelClass) ? "name" :
						WmsServer.class.equals(dbModelClass) ? "id" :
							WmsServerCrs.class.equals(dbModelClass) ? "id" :
								WmsServerLayer.class.equals(dbModelClass) ? "id" :
									LayerData.class.equals(dbModelClass) ? "id" :
										LayerVectorAttribute.class.equals(dbModelClass) ? "id" :
											LayerVectorAttributeDict.class.equals(dbModelClass) ? "id" :
												Layer.class.equals(dbModelClass) ? "id" :
													LayerVector.class.equals(dbModelClass) ? "id" :
														LayerWms.class.equals(dbModelClass) ? "id" :
															LayerTms.class.equals(dbModelClass) ? "id" :
																LayerRaster.class.equals(dbModelClass) ? "id" :
																	null;
	}

}
