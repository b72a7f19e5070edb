package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rule of an SLD style: its symbolizers, the scale range (scale denominators, min inclusive,
 * max exclusive) and the filter of the features it applies to, as an SQL condition.
 */
public class Rule extends SymbolizerSet {

	private String title;
	private float minScale = 0f;
	private float maxScale = Float.MAX_VALUE;
	/** SQL condition on the layer's attributes; null for every feature. */
	private String ruleFilterExpression;

	public Rule() {
		super();
	}

	public Rule(Parcel in) {
		super(in);
		title = in.readString();
		minScale = in.readFloat();
		maxScale = in.readFloat();
		ruleFilterExpression = in.readString();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public String getRuleFilterExpression() {
		return ruleFilterExpression;
	}

	public void setRuleFilterExpression(String ruleFilterExpression) {
		this.ruleFilterExpression = ruleFilterExpression;
	}

	/**
	 * True when scale (a scale denominator) lies in [minScale, maxScale).
	 */
	public boolean checkIfScaleFits(int scale) {
		return scale >= minScale && scale < maxScale;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(title);
		dest.writeFloat(minScale);
		dest.writeFloat(maxScale);
		dest.writeString(ruleFilterExpression);
	}

	public static final Parcelable.Creator<Rule> CREATOR = new Parcelable.Creator<Rule>() {
		public Rule createFromParcel(Parcel in) {
			return new Rule(in);
		}

		public Rule[] newArray(int size) {
			return new Rule[size];
		}
	};
}
