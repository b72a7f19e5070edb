/*
 * Builds new converter lists on each call. Every meta converter's matches only checks whether the
 * old version is below its own bound. A version 1 database therefore matches all three, and list
 * order is ascending step order.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import java.util.ArrayList;
import java.util.List;

public class DbConverterPool {
	public static List<MetaDbConverter> getMetaDbConverters() {
		List<MetaDbConverter> converterList = new ArrayList<MetaDbConverter>();
		converterList.add(new OneToTwoMetaDbConverter());
        converterList.add(new TwoToThreeMetaDbConverter());
        converterList.add(new ThreeToFourMetaDbConverter());
		return converterList;
	}
	
	public static List<DataDbConverter> getDataDbConverters() {
        List<DataDbConverter> converterList = new ArrayList<DataDbConverter>();
        converterList.add(new OneToThreeDataDbConverter());
        return converterList;
    }
}
