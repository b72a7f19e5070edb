package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.app.Activity;
import android.widget.ArrayAdapter;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * The subareas of a compartment, as their fixed-width part of adr_les in wydz_pol (characters
 * 19-25), after an empty entry that stands for the whole compartment.
 */
public class SubareaAdressAdapter extends ArrayAdapter<String> {

    public SubareaAdressAdapter(Activity activity) {
        super(activity, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void fillDataForCompartment(String forestRangeAdress, String compartment) {
        boolean noCompartment = StringUtils.isNullOrEmpty(forestRangeAdress) || StringUtils.isNullOrEmpty(compartment);
        CompartmentAdressAdapter.fill(this, noCompartment ? null
                : "SELECT DISTINCT SUBSTR(adr_les, 19, 7) FROM wydz_pol WHERE SUBSTR(adr_les, 1, 17) = ? ORDER BY 1",
                forestRangeAdress + "-" + compartment);
    }
}
