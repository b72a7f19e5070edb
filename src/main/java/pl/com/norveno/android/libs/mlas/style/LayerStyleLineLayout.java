/*
 * Lets the user restyle the line part of a map rule: a main line symbolizer and an optional
 * underlay beneath it. They are edited through colour pickers, a width seek bar and a style
 * dropdown, with a live preview. The constructor checks the rule and passes its symbolizers to
 * prepareView. prepareView wires the controls, syncs them from the current strokes in
 * updatePreview, and only then attaches the dropdown watcher, so setting the first label does not
 * re-run setLineStyle. Listeners change the two symbolizer fields and mSelectedLineStyle in place,
 * and prepareStyledRule later writes them back into the same rule.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.views.StyleLinePreview;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LayerStyleLineLayout extends StylerView {

	private static final LineStyle DEFAULT_LINE_STYLE = LineStyle.SOLID;
	private static final int MIN_LINE_WIDTH = 1;
	private static final int DEFAULT_UNDERLAY_COLOR = Color.BLACK;
	/**
	 * One unit drawn and zero skipped, so the line is continuous; the dashed pattern below draws
	 * 30 and skips 30.
	 */
	private static final float[] STYLER_SOLID_LINE = new float[] {1.0f, 0.0f};
	private static final float[] STYLER_DASHED_LINE = new float[] {30.0f, 30.0f};

	/**
	 * DASHED_WITH_COLOR means a dashed main line plus a solid underlay in a second colour;
	 * prepareStyledRule writes that underlay into the rule before the main line.
	 */
	public static enum LineStyle {NONE, SOLID, DASHED, DASHED_WITH_COLOR};
	private RelativeLayout mLineColor;
	private View mLineColorView;
	private RelativeLayout mSecondLineColor;
	private View mSecondLineColorView;
	private SeekBar mLineWidth;
	private ArrayAdapter<String> mLineStyleAdapter;
	private LineStyle mSelectedLineStyle = DEFAULT_LINE_STYLE;

	private LineSymbolizer lineSymbolizer;
	private LineSymbolizer underlaySymbolizer;
	private String styleSolidText;
	private String styleDashedText;
	private String styleDashedWithColorText;

	private StyleLinePreview linePreview;
	private InstantAutoComplete lineStyleTextView;
	private Rule mRule;
	

	public LayerStyleLineLayout(Context context, Rule rule) {
		super(context);
		if (rule == null)
			throw new IllegalArgumentException("Null rule passed as argument");
		List<LineSymbolizer> symbolizers = rule.getLineSymbolizers();
		// Only the main line alone, or an underlay plus the main line, can be edited.
		if (symbolizers.isEmpty() || symbolizers.size() > 2)
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
		inflate(context, R.layout.layer_style_line, this);
		mRule = rule;
		
		// With two symbolizers the first is the underlay and the second the main line, which is
		// the order prepareStyledRule writes them back in.
		if (symbolizers.size() == 1)
			prepareView(context, symbolizers.get(0), null);
		else
			prepareView(context, symbolizers.get(1), symbolizers.get(0)); // checked earlier size
	}



	/**
	 * Fills the three backdrop images with cached map tiles: the centre tile and its neighbours
	 * one column left and right at the same zoom and row. For example, centre x=2200 gives x=2199
	 * and x=2201. A tile missing from the cache leaves its image unchanged, and nothing is set
	 * while the map component is absent or uninitialised.
	 */
	private void setMapBackdrop(ImageView leftBackdrop, ImageView centerBackdrop, ImageView rightBackdrop){
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent == null || !mapComponent.isInitialized())
			return;
		TileUrl centerTile = mapComponent.getMapViewSettings().getCenterTile();
		BitmapLruCache.CachedBitmap cachedBitmap = BitmapLruCache.getInstance().get(centerTile);

		if ( cachedBitmap != null){
			centerBackdrop.setImageBitmap(cachedBitmap.getBitmap());
		}

		TileUrl leftTile = new TileUrl(centerTile.getZoom(), centerTile.getTileX() - 1, centerTile.getTileY());
		cachedBitmap = BitmapLruCache.getInstance().get(leftTile);

		if ( cachedBitmap != null){
			leftBackdrop.setImageBitmap(cachedBitmap.getBitmap());
		}

		TileUrl rightTile = new TileUrl(centerTile.getZoom(), centerTile.getTileX() + 1, centerTile.getTileY());
		cachedBitmap = BitmapLruCache.getInstance().get(rightTile);

		if ( cachedBitmap != null){
			rightBackdrop.setImageBitmap(cachedBitmap.getBitmap());
		}

	}
	/**
	 * Replaces the underlay's stroke with a new solid one as wide as the main line's paint. It
	 * keeps the colour of the underlay's existing stroke if there is one, otherwise black.
	 */
	private void makeUnderlayDefault(LineSymbolizer underlay, LineSymbolizer mainLinesymbolizer) {
		int underlayColor = DEFAULT_UNDERLAY_COLOR;
		if (underlay.getStroke() != null) {
			underlayColor = underlay.getStroke().getStrokeColor(); // use set color as a hint
		}
		Stroke stroke = new Stroke();
		stroke.setStrokeWidth(mainLinesymbolizer.getLineStrokePaint().getStrokeWidth());
		stroke.setStrokeColor(underlayColor);
		underlay.setStroke(stroke);
		makeLineSolid(underlay);
	}

	private void prepareView(Context context, LineSymbolizer lineSymbolizer, LineSymbolizer underlay) {
		
		ImageView mapBackdropImageViewLeft = (ImageView) findViewById(R.id.map_backdrop1);
		ImageView mapBackdropImageViewCenter = (ImageView) findViewById(R.id.map_backdrop2);
		ImageView mapBackdropImageViewRight = (ImageView) findViewById(R.id.map_backdrop3);
		setMapBackdrop(mapBackdropImageViewLeft,mapBackdropImageViewCenter,mapBackdropImageViewRight);
		// Recorded before a fallback underlay is created, because after that the underlay is never
		// null; updatePreview uses it to choose between DASHED and DASHED_WITH_COLOR.
		boolean hasUnderlayData = underlay != null;
		if (underlay == null) {
			// A single-line rule still gets an underlay with the same name and scale range, so the
			// second colour and the width always have a target. It only reaches the rule under
			// DASHED_WITH_COLOR.
			underlay = new LineSymbolizer(lineSymbolizer.getSldName(), lineSymbolizer.getMinScale(), lineSymbolizer.getMaxScale());
		}
		makeUnderlayDefault(underlay, lineSymbolizer);

		this.lineSymbolizer = lineSymbolizer;
		this.underlaySymbolizer = underlay;

		linePreview = (StyleLinePreview) findViewById(R.id.style_line_preview);
		linePreview.setLineSymbolizer(lineSymbolizer);
		linePreview.setUnderlaySymbolizer(underlay);

		mLineColor = (RelativeLayout) findViewById(R.id.style_line_color);
		mLineColor.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The picker starts at the paint's current colour. OK updates the swatch, the
				// symbolizer and the preview together; cancel changes nothing.
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), LayerStyleLineLayout.this.lineSymbolizer.getLineStrokePaint().getColor(), false,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						mLineColorView.setBackgroundColor(color);
						LayerStyleLineLayout.this.lineSymbolizer.setStrokeColor(color);
						linePreview.invalidate();
					}
					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
					}
				});
				dialog.show();
			}
		});
		mSecondLineColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
		mSecondLineColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), underlaySymbolizer.getLineStrokePaint().getColor(),
						false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						mSecondLineColorView.setBackgroundColor(color);
						underlaySymbolizer.setStrokeColor(color);
						linePreview.invalidate();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {

					}
				});
				dialog.show();
			}
		});
		mSecondLineColorView = findViewById(R.id.style_line_second_color_view);

		mLineColorView = findViewById(R.id.style_line_color_view);
		mLineWidth = (SeekBar) findViewById(R.id.style_line_width_bar);
		mLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Skips programmatic changes such as the setProgress in updatePreview, so syncing
				// the bar does not rewrite the widths.
				if (!fromUser)
					return;
				// Progress 0 gives width 1 and progress 4 gives width 5. Both lines always get the
				// same width, set on the paint the preview draws with and through the symbolizer
				// setter.
				int newWidth = MIN_LINE_WIDTH + progress;
				LayerStyleLineLayout.this.lineSymbolizer.getLineStrokePaint().setStrokeWidth(newWidth);
				underlaySymbolizer.getLineStrokePaint().setStrokeWidth(newWidth);

				LayerStyleLineLayout.this.lineSymbolizer.setStrokeWidth(newWidth);
				underlaySymbolizer.setStrokeWidth(newWidth);

				linePreview.invalidate();

			}
		});

		styleSolidText = context.getString(R.string.style_line_solid);
		styleDashedText = context.getString(R.string.style_line_dashed);
		styleDashedWithColorText = context.getString(R.string.style_line_dashed_with_color);
		lineStyleTextView = (InstantAutoComplete) findViewById(R.id.style_line_style);
		mLineStyleAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
		mLineStyleAdapter.add(styleSolidText);
		mLineStyleAdapter.add(styleDashedText);
		mLineStyleAdapter.add(styleDashedWithColorText);
		lineStyleTextView.setAdapter(mLineStyleAdapter);
		updatePreview(hasUnderlayData);
		// Runs before the watcher below is attached, so this setText does not reach
		// afterTextChanged.
		setInitialLineStyleValue();
		lineStyleTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();

				// Text matching none of the three labels keeps the previous style, but
				// setLineStyle still reapplies it.
				if(text.equals(styleSolidText))
					mSelectedLineStyle = LineStyle.SOLID;
				else if (text.equals(styleDashedText))
					mSelectedLineStyle = LineStyle.DASHED;
				else if(text.equals(styleDashedWithColorText))
					mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
				setLineStyle();


			}
		});
	}

	private void setInitialLineStyleValue() {
		if(LineStyle.SOLID.equals(mSelectedLineStyle)) {
			lineStyleTextView.setText(styleSolidText);
		} else if(LineStyle.DASHED.equals(mSelectedLineStyle)) {
			lineStyleTextView.setText(styleDashedText);
		} else {
			lineStyleTextView.setText(styleDashedWithColorText);
		}

	}

	/**
	 * Every style except SOLID dashes the main line, while the underlay stays solid. The second
	 * colour row shows only for DASHED_WITH_COLOR.
	 */
	private void setLineStyle() {

		if(LineStyle.SOLID.equals(mSelectedLineStyle)) {
			makeLineSolid(lineSymbolizer);
		} else {
			makeLineDashed(lineSymbolizer);
		}

		linePreview.animatedSetLineStyle(mSelectedLineStyle);
		if(LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
			mSecondLineColor.setVisibility(View.VISIBLE);
		} else {
			mSecondLineColor.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the dash array on the symbolizer for the rule, and sets a matching DashPathEffect
	 * with phase 0 on the paint the preview draws with.
	 */
	private void makeLineSolid(LineSymbolizer lineSymbolizer) {
		lineSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
		lineSymbolizer.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE, 0));
	}

	private void makeLineDashed(LineSymbolizer lineSymbolizer) {
		lineSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
		lineSymbolizer.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0));
	}

	private void updatePreview(boolean hasUnderlayData) {
		// The bar position is the width minus the minimum, truncated; for example, width 5.7 gives
		// progress 4.
		mLineWidth.setProgress((int)lineSymbolizer.getLineStrokePaint().getStrokeWidth() - MIN_LINE_WIDTH);
		mLineColorView.setBackgroundColor(lineSymbolizer.getLineStrokePaint().getColor());
		mSecondLineColorView.setBackgroundColor(underlaySymbolizer.getLineStrokePaint().getColor());

		// Expects the main symbolizer to have a stroke. A non-solid stroke counts as
		// DASHED_WITH_COLOR only when the rule supplied an underlay.
		if (lineSymbolizer.getStroke().isSolidLine()) {
			mSelectedLineStyle = LineStyle.SOLID;
		} else {
			if (hasUnderlayData)
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
			else
				mSelectedLineStyle = LineStyle.DASHED;
		}
		setLineStyle();
	}
	@Override
	public Rule prepareStyledRule() {
		// Rebuilds the line symbolizers from scratch, adding the underlay before the main line
		// only for DASHED_WITH_COLOR. Under other styles an underlay the rule had is dropped. The
		// returned rule is the object given to the constructor.
		mRule.clearLineSymbolizers();
		if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle))
			mRule.addLineSymbolizer(underlaySymbolizer);
		mRule.addLineSymbolizer(lineSymbolizer);
		Log.d("LineStyler", "Returning "+mRule.getLineSymbolizers().size()+" line symbolizers");
		return mRule;
	}
	@Override
	public boolean hasPreparedStyledRule() {
		return true;
	}

}
