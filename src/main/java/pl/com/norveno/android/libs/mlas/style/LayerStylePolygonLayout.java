/*
 * An Android view that edits the fill and outline of one map rule's polygon symbolizers and shows
 * the result on a live preview over cached map tiles. The constructor checks the rule and inflates
 * the layout. prepareView then reads the current fill and line styles from the symbolizers and
 * fills in missing parts with defaults. It also wires colour dialogs, two seek bars and two style
 * dropdowns; each of these changes the shared symbolizer objects and redraws the preview. Controls
 * are filled from the symbolizers before the dropdown watchers are attached. prepareStyledRule
 * finally rebuilds the rule's symbolizer list from the chosen styles.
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
import pl.com.norveno.android.libs.mlas.style.LayerStyleLineLayout.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll.OnOptionChangedListener;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PolygonFillMarkPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonPreview;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.BitmapLruCache.CachedBitmap;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

public class LayerStylePolygonLayout  extends StylerView implements OnOptionChangedListener
{

	/**
	 * Fill modes offered in the fill dropdown; NONE keeps the fill while editing and drops it only
	 * when the rule is prepared.
	 */
	public static enum FillStyle {
		NONE, SOLID, PATTERN
	}


	private static final String TAG = LayerStylePolygonLayout.class.getSimpleName();
	/**
	 * Colour ints are ARGB, so the leading 0xff byte makes this default fully opaque.
	 */
	private static final int DEFAULT_FILL_COLOR = 0xff0000ff;
	private static final int DEFAULT_STROKE_COLOR = 0xff000000;
	private static final int DEFAULT_STROKE_WIDTH = 3;
	private static final int DEFAULT_PATTERN_SIZE = 30;
	private static final int MIN_STROKE_WIDTH = 1;
	/**
	 * The array order defines option indexes, which the chooser, getSymbolIndex, onOptionChanged,
	 * makeFillPattern and getSymbolOptions all share, so reordering changes which mark an index
	 * selects.
	 */
	private static final ShapeSymbols AVAILABLE_SYMBOLS[] = {
		ShapeSymbols.BACKSLASH,
		ShapeSymbols.CARROW,
		ShapeSymbols.DOT,
		ShapeSymbols.HORLINE,
		ShapeSymbols.OARROW,
		ShapeSymbols.PLUS,
		ShapeSymbols.SLASH,
		ShapeSymbols.TIMES,
		ShapeSymbols.VERTLINE,
	};

	/**
	 * Dash intervals of 1 on and 0 off give DashPathEffect a continuous line, so "solid" is still
	 * expressed as a dash array.
	 */
	private static final float[] STYLER_SOLID_LINE = new float[] {1f, 0f};
	/**
	 * Equal 30-unit dashes and gaps; prepareView and the line-style watcher reset any dashed
	 * stroke to this pattern.
	 */
	private static final float[] STYLER_DASHED_LINE = new float[] {30f, 30f};

	private StylePolygonPreview polygonPreview;
	private PolygonSymbolizer polygonSymbolizer;
	/**
	 * Second symbolizer kept under the main one to carry the second colour of DASHED_WITH_COLOR;
	 * it is put back into the rule only for that style.
	 */
	private PolygonSymbolizer underlineSymbolizer;
	private View fillColorView;
	private View strokeColorView;
	private View secondStrokeColorView;
	private List<PolygonFillMarkPreview> symbolOptions;
	private RelativeLayout fillColor;
	private RelativeLayout strokeColor;
	private RelativeLayout secondStrokeColor;
	private View fillStyleChooser;
	private View fillAlpha;
	private View lineWidth;
	private OptionChooserScroll fillPatternMark;
	private SeekBar fillInvAlphaView;
	private SeekBar mLineWidth;
	private InstantAutoComplete mLineStyle;
	private InstantAutoComplete mFillStyle;
	private ArrayAdapter<String> mLineStyleAdapter;
	private ArrayAdapter<String> mFillStyleAdapter;

	/**
	 * Both selections are overwritten in prepareView from the symbolizer's actual state.
	 */
	private LineStyle mSelectedLineStyle = LineStyle.SOLID;
	private FillStyle mSelectedFillStyle = FillStyle.NONE;
	/**
	 * The caller's rule; its polygon symbolizer list is cleared and refilled in prepareStyledRule.
	 */
	private Rule mRule;

	private String lineStyleDashedWithColorText;
	private String lineStyleDashedText;
	private String lineStyleNoneText;
	private String lineStyleSolidText;
	private String mFillStylePattern;
	private String mFillStyleSolid;
	private String mFillStyleNone;

	/**
	 * Accepts only rules with one or two polygon symbolizers; with two, index 0 is taken as the
	 * underlay and index 1 as the main symbolizer.
	 */
	public LayerStylePolygonLayout(Context context, Rule rule)
	{
		super(context);
		if (rule == null)
		{
			throw new IllegalArgumentException("Null rule passed as argument");
		}
		List<PolygonSymbolizer> polygonSymbolizers = rule.getPolygonSymbolizers();
		if (polygonSymbolizers.isEmpty() || polygonSymbolizers.size() > 2)
		{
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
		}
		// Inflation must come before prepareView, which looks up every child view by id.
		inflate(context, R.layout.layer_style_polygon, this);
		mRule = rule;
		if (polygonSymbolizers.size() == 1)
		{
			prepareView(context, polygonSymbolizers.get(0), null);
		}
		else
		{
			prepareView(context, polygonSymbolizers.get(1), polygonSymbolizers.get(0));
		}
	}

	/**
	 * Uses the cached centre map tile and the tile one column to its left, e.g. (z, x, y) and (z,
	 * x - 1, y), as the preview backdrop; it returns silently when the map is not ready, and an
	 * uncached tile leaves its image view unchanged.
	 */
	private void setMapBackdrop(ImageView leftBackdrop, ImageView centerBackdrop)
	{
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent == null || !mapComponent.isInitialized())
		{
			return;
		}
		TileUrl centerTile = mapComponent.getMapViewSettings().getCenterTile();
		CachedBitmap cachedBitmap = BitmapLruCache.getInstance().get(centerTile);
		if (cachedBitmap != null)
		{
			centerBackdrop.setImageBitmap(cachedBitmap.getBitmap());
		}
		TileUrl leftOfCenterTile = new TileUrl(centerTile.getZoom(), centerTile.getTileX() - 1, centerTile.getTileY());
		cachedBitmap = BitmapLruCache.getInstance().get(leftOfCenterTile);
		if (cachedBitmap != null)
		{
			leftBackdrop.setImageBitmap(cachedBitmap.getBitmap());
		}
	}

	/**
	 * Swaps in a fresh Fill that keeps the current main colour and takes its alpha as opacity,
	 * e.g. a colour with alpha 0x80 gives opacity 128; any pattern settings are discarded.
	 */
	private void makeFillSolid(PolygonSymbolizer polygonSymbolizer)
	{
		Fill solidFill = new Fill();
		int oldColor = polygonSymbolizer.getMainColor();
		solidFill.setFillColor(oldColor);
		int opacity = Color.alpha(oldColor);
		solidFill.setFillOpacity(opacity);
		polygonSymbolizer.setFill(solidFill);
	}

	/**
	 * Builds a pattern fill whose mark is the chooser's current option, at size 30 and mark stroke
	 * width 3, stroked in the main colour; fillPatternMark must already be set.
	 */
	private void makeFillPattern(PolygonSymbolizer polygonSymbolizer)
	{
		Fill patternFill = new Fill();
		polygonSymbolizer.setFillColorAlpha(255);
		int oldColor = polygonSymbolizer.getMainColor();
		patternFill.setFillMark(AVAILABLE_SYMBOLS[fillPatternMark.getCurrentOptionIndex()].toString());
		patternFill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
		patternFill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
		patternFill.setFillMarkStrokeColor(oldColor);
		polygonSymbolizer.setFill(patternFill);
	}

	/**
	 * Both the stored dash array and the paint's path effect are set, so the saved style and the
	 * preview agree at once.
	 */
	private void makeLineSolid(PolygonSymbolizer polygonSymbolizer)
	{
		polygonSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
		polygonSymbolizer.getPolygonStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE, 0));
	}

	private void makeLineDashed(PolygonSymbolizer polygonSymbolizer)
	{
		polygonSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
		polygonSymbolizer.getPolygonStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0));
	}

	/**
	 * Gives the underlay a solid stroke as wide as the main stroke, keeping the underlay's own
	 * colour when it has one and black otherwise; it reads the main stroke paint, so it runs after
	 * createDefaultFillAndStroke.
	 */
	private void makeUnderlayDefault(PolygonSymbolizer underlaySymbolizer, PolygonSymbolizer polygonSymbolizer)
	{
		Stroke defaultStroke = new Stroke();
		int strokeColor = DEFAULT_STROKE_COLOR;
		if (!underlaySymbolizer.hasNoStroke())
		{
			strokeColor = underlaySymbolizer.getPolygonStrokePaint().getColor();
		}
		defaultStroke.setStrokeWidth(polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth());
		defaultStroke.setStrokeColor(strokeColor);
		underlaySymbolizer.setStroke(defaultStroke);
		makeLineSolid(underlaySymbolizer);
	}

	/**
	 * Adds default fill and stroke only where they are missing, so every colour and width control
	 * has a value to show; the NONE selections made earlier are kept and applied at save time.
	 */
	private void createDefaultFillAndStroke(PolygonSymbolizer polygonSymbolizer)
	{
		if (polygonSymbolizer.hasNoFill())
		{
			Log.d(TAG, "Creating default fill");
			Fill defaultFill = new Fill();
			defaultFill.setFillColor(DEFAULT_FILL_COLOR);
			polygonSymbolizer.setFill(defaultFill);
		}
		if (polygonSymbolizer.hasNoStroke())
		{
			Log.d(TAG, "Creating default stroke");
			Stroke defaultStroke = new Stroke();
			defaultStroke.setStrokeColor(DEFAULT_STROKE_COLOR);
			defaultStroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			polygonSymbolizer.setStroke(defaultStroke);
		}
	}

	/**
	 * Style detection runs before defaults are created, so a symbolizer without fill or stroke is
	 * still reported as NONE. A stroke that is not solid becomes DASHED with no underlay and
	 * DASHED_WITH_COLOR with one; either way its pattern is reset to 30/30.
	 */
	private void prepareView(Context ctx, PolygonSymbolizer polygonSymbolizer, PolygonSymbolizer underlineSymbolizer)
	{
		setMapBackdrop((ImageView) findViewById(R.id.map_backdrop1), (ImageView) findViewById(R.id.map_backdrop2));

		if (polygonSymbolizer.hasNoFill())
		{
			mSelectedFillStyle = FillStyle.NONE;
		}
		else if (polygonSymbolizer.hasPatternFill())
		{
			mSelectedFillStyle = FillStyle.PATTERN;
		}
		else
		{
			mSelectedFillStyle = FillStyle.SOLID;
		}

		if (polygonSymbolizer.hasNoStroke())
		{
			mSelectedLineStyle = LineStyle.NONE;
		}
		else if (polygonSymbolizer.hasSolidStroke())
		{
			mSelectedLineStyle = LineStyle.SOLID;
		}
		else if(underlineSymbolizer==null)
		{
			mSelectedLineStyle = LineStyle.DASHED;
			makeLineDashed(polygonSymbolizer);
		}
		else
		{
			mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
			makeLineDashed(polygonSymbolizer);
		}
		if(underlineSymbolizer == null)
		{
			// With no underlay in the rule, a new one copies the main symbolizer's name and scale
			// range so the two match if it is saved.
			underlineSymbolizer = new PolygonSymbolizer(polygonSymbolizer.getSldName(), polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
		}

		createDefaultFillAndStroke(polygonSymbolizer);
		makeUnderlayDefault(underlineSymbolizer, polygonSymbolizer);
		this.polygonSymbolizer = polygonSymbolizer;
		this.underlineSymbolizer = underlineSymbolizer;

		polygonPreview = (StylePolygonPreview) findViewById(R.id.style_polygon_preview);
		// The preview holds these same objects, so later changes appear after invalidate without
		// copying.
		polygonPreview.setPolygonSymbolizer(this.polygonSymbolizer);
		polygonPreview.setUnderlineSymbolizer(this.underlineSymbolizer);

		OptionChooserView pointSymbolChooser = (OptionChooserView) findViewById(R.id.fill_symbol_chooser);
		pointSymbolChooser.setSymbolOptions(getSymbolOptions());
		pointSymbolChooser.setOnSymbolChangedListener(this);
		// Needed by makeFillPattern, which reads the current option index from this scroll.
		fillPatternMark = (OptionChooserScroll) pointSymbolChooser.findViewById(R.id.symbol_scroll);
		fillStyleChooser = findViewById(R.id.style_fill_chooser);

		fillColor = (RelativeLayout) findViewById(R.id.style_fill_color);
		fillColor.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The dialog starts from the colour without alpha, and onOk keeps the existing
				// alpha, so a colour change does not undo the opacity setting.
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), polygonSymbolizer.getMainColorWithoutAlpha(), false, new OnAmbilWarnaListener()
				{

					@Override
					public void onCancel(AmbilWarnaDialog dialog)
					{
					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color)
					{
						fillColorView.setBackgroundColor(color);
						polygonSymbolizer.setMainColorPreservingAlpha(color);
						polygonPreview.invalidate();
					}
				});
				dialog.show();

			}
		});

		fillColorView = findViewById(R.id.style_fill_color_view);

		strokeColor = (RelativeLayout) findViewById(R.id.style_line_color);
		strokeColor.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), polygonSymbolizer.getPolygonStrokePaint().getColor(), false, new OnAmbilWarnaListener()
				{

					@Override
					public void onCancel(AmbilWarnaDialog dialog)
					{
					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color)
					{
						strokeColorView.setBackgroundColor(color);
						polygonSymbolizer.setStrokeColor(color);
						polygonPreview.invalidate();
					}
				});
				dialog.show();

			}
		});

		strokeColorView = findViewById(R.id.style_line_color_view);

		secondStrokeColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
		secondStrokeColor.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The field is used here because the underlineSymbolizer parameter is reassigned
				// above, so an anonymous class cannot capture it.
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), LayerStylePolygonLayout.this.underlineSymbolizer.getPolygonStrokePaint().getColor(), false, new OnAmbilWarnaListener()
				{

					@Override
					public void onCancel(AmbilWarnaDialog dialog)
					{
					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color)
					{
						secondStrokeColorView.setBackgroundColor(color);
						LayerStylePolygonLayout.this.underlineSymbolizer.setStrokeColor(color);
						polygonPreview.invalidate();
					}
				});
				dialog.show();

			}
		});

		secondStrokeColorView = findViewById(R.id.style_line_second_color_view);

		lineWidth = findViewById(R.id.style_line_width);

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
				// Progress starts at 0, so it is offset by one to keep the width at least
				// MIN_STROKE_WIDTH, e.g. progress 4 gives width 5.
				int newWidth = progress +1;
				// updatePreview sets the bar from the truncated width, which must not replace a
				// fractional one.
				if (newWidth == (int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth())
					return;
				// Paint and stored widths are both set on both symbolizers, so the preview matches
				// the saved rule and the underlay stays exactly as wide as the main stroke.
				polygonSymbolizer.getPolygonStrokePaint().setStrokeWidth(newWidth);
				LayerStylePolygonLayout.this.underlineSymbolizer.getPolygonStrokePaint().setStrokeWidth(newWidth);
				polygonSymbolizer.setStrokeWidth(newWidth);
				LayerStylePolygonLayout.this.underlineSymbolizer.setStrokeWidth(newWidth);
				polygonPreview.invalidate();
			}
		});

		fillAlpha = findViewById(R.id.style_fill_opacity);

		fillInvAlphaView = (SeekBar) findViewById(R.id.style_fill_opacity_view);
		fillInvAlphaView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The bar runs inversely to alpha: progress p gives alpha 255 - p, so progress 0
				// is fully opaque.
				polygonSymbolizer.setFillColorAlpha(255 - progress);
				polygonPreview.invalidate();
			}
		});

		// The watchers below pick a style by comparing the displayed text with these labels, so
		// each label must differ from the others.
		lineStyleNoneText = ctx.getString(R.string.style_line_none);
		lineStyleSolidText = ctx.getString(R.string.style_line_solid);
		lineStyleDashedText = ctx.getString(R.string.style_line_dashed);
		lineStyleDashedWithColorText = ctx.getString(R.string.style_line_dashed_with_color);

		mLineStyle = (InstantAutoComplete) findViewById(R.id.style_line_style);
		mLineStyleAdapter = new ArrayAdapter<>(ctx,
				R.layout.dropdown_item, new ArrayList<String>());

		// Adapter order sets the order of dropdown entries only; selection is still resolved by
		// label text.
		mLineStyleAdapter.add(lineStyleNoneText);
		mLineStyleAdapter.add(lineStyleSolidText);
		mLineStyleAdapter.add(lineStyleDashedText);
		mLineStyleAdapter.add(lineStyleDashedWithColorText);

		mLineStyle.setAdapter(mLineStyleAdapter);

		mFillStyleNone = ctx.getString(R.string.style_fill_none);
		mFillStyleSolid = ctx.getString(R.string.style_fill_solid);
		mFillStylePattern = ctx.getString(R.string.style_fill_pattern);

		mFillStyle = (InstantAutoComplete) findViewById(R.id.style_fill_style);
		mFillStyleAdapter = new ArrayAdapter<>(ctx,
				R.layout.dropdown_item, new ArrayList<String>());

		mFillStyleAdapter.add(mFillStyleNone);
		mFillStyleAdapter.add(mFillStyleSolid);
		mFillStyleAdapter.add(mFillStylePattern);

		mFillStyle.setAdapter(mFillStyleAdapter);

		// Runs before the text watchers are added, so its setText calls don't trigger makeFill or
		// makeLine and rebuild the loaded fill or dashes.
		updatePreview();

		mLineStyle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text matching no label leaves the selection as it was but still refreshes
				// visibility; NONE leaves the stroke in place until prepareStyledRule removes it.
				String text = s.toString();
				if (text.equals(lineStyleSolidText))
				{
					mSelectedLineStyle = LineStyle.SOLID;
					makeLineSolid(polygonSymbolizer);
				}
				else if (text.equals(lineStyleDashedText))
				{
					mSelectedLineStyle = LineStyle.DASHED;
					makeLineDashed(polygonSymbolizer);
				}
				else if (lineStyleNoneText.equals(text))
				{
					mSelectedLineStyle = LineStyle.NONE;
				}
				else if (lineStyleDashedWithColorText.equals(text))
				{
					mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
					makeLineDashed(polygonSymbolizer);
				}
				updateStrokeViewsVisibility();
			}
		});

		mFillStyle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// SOLID and PATTERN each replace the fill with a new one, so switching between
				// them loses the previous fill's details; NONE keeps the fill until save.
				String text = s.toString();
				if (text.equals(mFillStyleNone))
				{
					mSelectedFillStyle = FillStyle.NONE;
				}
				else if (text.equals(mFillStyleSolid))
				{
					mSelectedFillStyle = FillStyle.SOLID;
					makeFillSolid(polygonSymbolizer);
				}
				else if (text.equals(mFillStylePattern))
				{
					mSelectedFillStyle = FillStyle.PATTERN;
					makeFillPattern(polygonSymbolizer);
					// Matches the bar to alpha 255, which makeFillPattern just set: progress 0
					// means fully opaque.
					fillInvAlphaView.setProgress(0);
				}

				updateFillViewsVisibility();
			}
		});
	}

	/**
	 * The fill colour shows for SOLID and PATTERN, the pattern chooser only for PATTERN and the
	 * opacity bar only for SOLID; the preview is then told the style.
	 */
	void updateFillViewsVisibility()
	{
		if (FillStyle.NONE.equals(mSelectedFillStyle))
		{
			fillColor.setVisibility(View.GONE);
			fillStyleChooser.setVisibility(GONE);
			fillAlpha.setVisibility(View.GONE);
		}
		else
		{
			fillColor.setVisibility(View.VISIBLE);
			if (FillStyle.PATTERN.equals(mSelectedFillStyle))
			{
				fillStyleChooser.setVisibility(View.VISIBLE);
				fillAlpha.setVisibility(View.GONE);
			}
			else
			{
				fillStyleChooser.setVisibility(View.GONE);
				fillAlpha.setVisibility(View.VISIBLE);
			}
		}

		polygonPreview.setFillStyle(mSelectedFillStyle);
	}

	/**
	 * Width and main colour show for every style but NONE, and the second colour only for
	 * DASHED_WITH_COLOR.
	 */
	void updateStrokeViewsVisibility()
	{
		if (LineStyle.NONE.equals(mSelectedLineStyle))
		{
			strokeColor.setVisibility(View.GONE);
			secondStrokeColor.setVisibility(View.GONE);
			lineWidth.setVisibility(View.GONE);
		}
		else
		{
			lineWidth.setVisibility(View.VISIBLE);
			 strokeColor.setVisibility(View.VISIBLE);
			if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle))
			{
				secondStrokeColor.setVisibility(View.VISIBLE);
			}
			else
			{
				secondStrokeColor.setVisibility(View.GONE);
			}
		}
		polygonPreview.setStrokeStyle(mSelectedLineStyle);
	}

	/**
	 * Linear search over AVAILABLE_SYMBOLS; a symbol not in the list maps to index 0, so the
	 * chooser shows the first option.
	 */
	private int getSymbolIndex(ShapeSymbols pattern)
	{
		for (int i = 0; i < AVAILABLE_SYMBOLS.length; i++)
		{
			if (AVAILABLE_SYMBOLS[i].equals(pattern))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Pushes symbolizer state into the controls; the seek bar listeners are already attached, so
	 * setting their progress passes through them as well.
	 */
	private void updatePreview()
	{
		fillColorView.setBackgroundColor(polygonSymbolizer.getMainColorWithoutAlpha());
		strokeColorView.setBackgroundColor(polygonSymbolizer.getPolygonStrokePaint().getColor());
		secondStrokeColorView.setBackgroundColor(underlineSymbolizer.getPolygonStrokePaint().getColor());
		fillInvAlphaView.setProgress(255 - polygonSymbolizer.getPolygonFillPaint().getAlpha());
		// Truncation means a width of 2.5 becomes 2 and progress 1; the guard in the width
		// listener then sees 2 == (int) 2.5 and keeps 2.5.
		int stroke = (int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth();
		mLineWidth.setProgress(stroke - 1);
		if (FillStyle.PATTERN.equals(mSelectedFillStyle))
		{
			String fillPatternType = polygonSymbolizer.getFillPatternType();
			if (fillPatternType != null)
			{
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// ShapeSymbols constant, so the stored pattern type must use these exact names.
				ShapeSymbols pattern = ShapeSymbols.valueOf(fillPatternType);
				fillPatternMark.setCurrentOptionIndex(getSymbolIndex(pattern));
			}
		}
		updateFillViewsVisibility();
		updateStrokeViewsVisibility();
		updateTextFields();
	}

	/**
	 * Writes the selected styles into the dropdowns; when called after the watchers are attached,
	 * these setText calls would also run the style changes.
	 */
	private void updateTextFields() {
		switch (mSelectedFillStyle)
		{
			case NONE:
				mFillStyle.setText(mFillStyleNone);
				break;
			case SOLID:
				mFillStyle.setText(mFillStyleSolid);
				break;
			case PATTERN:
				mFillStyle.setText(mFillStylePattern);
				break;
		}

		switch (mSelectedLineStyle)
		{
			case DASHED:
				mLineStyle.setText(lineStyleDashedText);
				break;
			case SOLID:
				mLineStyle.setText(lineStyleSolidText);
				break;
			case DASHED_WITH_COLOR:
				mLineStyle.setText(lineStyleDashedWithColorText);
				break;
			case NONE:
				mLineStyle.setText(lineStyleNoneText);
				break;
		}
	}

	/**
	 * Builds one preview per symbol on the first call, in AVAILABLE_SYMBOLS order so list
	 * positions match option indexes, and reuses that list afterwards.
	 */
	private List<PolygonFillMarkPreview> getSymbolOptions()
	{
		if (symbolOptions == null)
		{
			symbolOptions = new ArrayList<PolygonFillMarkPreview>(AVAILABLE_SYMBOLS.length);
			for (ShapeSymbols symbol : AVAILABLE_SYMBOLS)
			{
				PolygonFillMarkPreview option = new PolygonFillMarkPreview(getContext(), symbol);
				symbolOptions.add(option);
			}
		}
		return symbolOptions;
	}

	/**
	 * Passes the chosen pattern to the preview's animated setter; makeFillPattern writes the mark
	 * into the fill from the chooser's current index.
	 */
	@Override
	public void onOptionChanged(int newOptionIndex)
	{
		ShapeSymbols newFillPattern = AVAILABLE_SYMBOLS[newOptionIndex];
		polygonPreview.animatedSetFillPattern(newFillPattern);
	}

	/**
	 * Adds the underlay first, and only for DASHED_WITH_COLOR; NONE styles drop the stroke or fill
	 * from the held symbolizer, and the main symbolizer is always added last.
	 */
	@Override
	public Rule prepareStyledRule() {
		mRule.clearPolygonSymbolizers();
		if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle))
		{
			mRule.addPolygonSymbolizer(underlineSymbolizer);
		}
		else if (LineStyle.NONE.equals(mSelectedLineStyle))
		{
			polygonSymbolizer.setStroke(null);
		}

		if (FillStyle.NONE.equals(mSelectedFillStyle))
		{
			polygonSymbolizer.setFill(null);
		}

		mRule.addPolygonSymbolizer(polygonSymbolizer);
		return mRule;
	}

	/**
	 * Returns true unconditionally, since the edited symbolizers are always ready to be written
	 * back.
	 */
	@Override
	public boolean hasPreparedStyledRule() {
		return true;
	}
}
