/*
 * Base FrameLayout for the per-geometry style editors; StylerFragment calls prepareStyledRule on
 * OK to get the rule it saves.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.widget.FrameLayout;

import pl.com.norveno.android.sld.Rule;

public abstract class StylerView extends FrameLayout {
	
	public StylerView(Context context) {
		super(context);
	}
	
	public abstract Rule prepareStyledRule();
	public abstract boolean hasPreparedStyledRule();
}
