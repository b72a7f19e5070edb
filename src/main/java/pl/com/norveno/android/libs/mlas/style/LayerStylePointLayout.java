/*
 * Lets the user restyle the point part of a map rule: a main point symbolizer and an optional halo
 * around it. They are edited through colour pickers, a size seek bar, a mark chooser and a halo
 * checkbox, with a live preview. prepareView creates a halo when the rule lacks one, looks up and
 * wires every control, and calls updatePreview last to sync them from the symbolizers. The haloSet
 * flag is set first from the rule and then by the checkbox, and it decides whether
 * prepareStyledRule writes the halo back.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PointSymbolOptionPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePointPreview;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LayerStylePointLayout extends StylerView implements OptionChooserScroll.OnOptionChangedListener {

	private static final int DEFAULT_HALO_SIZE = 8;
	private static final int MIN_SYMBOL_SIZE = 10;
	/**
	 * This order gives each mark its chooser index; getSymbolIndex and onOptionChanged both map
	 * through it.
	 */
	private static final PointSymbolizer.Marks[] AVAILABLE_SYMBOLS =  new PointSymbolizer.Marks[]{PointSymbolizer.Marks.SQUARE,
			PointSymbolizer.Marks.CIRCLE_WITH_FILL, PointSymbolizer.Marks.CROSS, PointSymbolizer.Marks.TRIANGLE,
			PointSymbolizer.Marks.X, PointSymbolizer.Marks.STAR};

	private View symbolColorView;
	private RelativeLayout symbolColorFrame;
	private View haloColorView;
	private RelativeLayout haloColorFrame;
	private SeekBar symbolSize;
	private CheckBox haloToggle;
	private PointSymbolizer pointSymbolizer;
	private PointSymbolizer haloSymbolizer;
	private OptionChooserScroll symbolMark;
	private List<PointSymbolOptionPreview> symbolOptions;
	private StylePointPreview pointPreview;
	private boolean haloSet = false;
	private Rule mRule;

	public LayerStylePointLayout(Context context, Rule rule)
	{
		super(context);
		if (rule == null)
			throw new IllegalArgumentException("Null rule passed as argument");
		List<PointSymbolizer> symbolizers = rule.getPointSymbolizers();
		// Only the main symbol alone, or a halo plus the main symbol, can be edited.
		if (symbolizers.isEmpty() || symbolizers.size() > 2)
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");

		inflate(context, R.layout.layer_style_point, this);
		mRule = rule;
		// With two symbolizers the first is the halo and the second the main symbol, matching the
		// order prepareStyledRule writes them back in.
		if(symbolizers.size() == 1)
			prepareView(context, symbolizers.get(0), null);
		else
			prepareView(context, symbolizers.get(1), symbolizers.get(0)); // checked earlier size

	}

	/**
	 * Uses only the centre tile from the cache, and returns null when it is not cached or the map
	 * is not ready.
	 */
	private Bitmap getMapBitmap(){
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent == null || !mapComponent.isInitialized())
			return null;
		TileUrl centerTile = mapComponent.getMapViewSettings().getCenterTile();
		BitmapLruCache.CachedBitmap bitmap = BitmapLruCache.getInstance().get(centerTile);
		if ( bitmap != null){
			return bitmap.getBitmap();
		} else {
			return null;
		}
	}

	/**
	 * The halo gets the main symbol's mark and a size 8 larger, for example 12 gives a halo of 20.
	 * Its colour is left as it was.
	 */
	private void makeHaloSymbolizerDefault(PointSymbolizer halo, PointSymbolizer main) {

		halo.setPointSize(main.getPointSize() + DEFAULT_HALO_SIZE, null);
		halo.setPointStyle(main.getPointStyle());
	}

	public void prepareView(Context context, PointSymbolizer symb, PointSymbolizer halo) {

		Bitmap mapBitmap = getMapBitmap();
		if(mapBitmap != null){
			Log.d("Styler", "Non null backdrop bitmap!");
			ImageView mapBackdrop = (ImageView) findViewById(R.id.symbol_backdrop);
			mapBackdrop.setImageBitmap(mapBitmap);
		}
		// A missing halo is created with the main symbol's name and scale range so the halo
		// controls have a target. haloSet stays false, so the halo is written back only if the
		// checkbox gets ticked.
		if (halo == null) {
			halo = new PointSymbolizer(symb.getSldName(), symb.getMinScale(), symb.getMaxScale());
			haloSet = false;
		} else {
			haloSet = true;
		}
		makeHaloSymbolizerDefault(halo, symb);
		this.pointSymbolizer = symb;
		this.haloSymbolizer = halo;


		OptionChooserView chooser = (OptionChooserView) findViewById(R.id.point_symbol_chooser);

		chooser.setSymbolOptions(getSymbolOptions());
		chooser.setOnSymbolChangedListener(this);
		symbolMark = (OptionChooserScroll) chooser.findViewById(R.id.symbol_scroll);

		pointPreview = (StylePointPreview) findViewById(R.id.point_symbol_preview);
		pointPreview.setPointSymbolizer(pointSymbolizer);
		pointPreview.setHaloSymbolizer(haloSymbolizer);

		symbolColorFrame = (RelativeLayout) findViewById(R.id.style_label_color);
		symbolColorFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), pointSymbolizer.getPointPaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						pointSymbolizer.setPointColor(color);
						symbolColorView.setBackgroundColor(color);
						pointPreview.invalidate();
					}
				});
				dialog.show();
			}
		});

		symbolColorView = findViewById(R.id.style_label_color_view);
		symbolSize = (SeekBar) findViewById(R.id.style_label_size_bar);
		symbolSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 5 gives size 15 and a halo of 23. With no fromUser check, the
				// setProgress in updatePreview also lands here whenever it moves the bar, and both
				// sizes are then reset from the bar position.
				int newSize = MIN_SYMBOL_SIZE + progress;
				pointSymbolizer.setPointSize(newSize, null);
				haloSymbolizer.setPointSize(newSize + DEFAULT_HALO_SIZE, null);
				pointPreview.invalidate();
			}

		});
		haloToggle = (CheckBox) findViewById(R.id.halo_toggle);
		haloToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the flag, the halo colour row and the preview change. The halo symbolizer
				// itself is kept, so unticking and ticking again restores its settings.
				if (isChecked) {
					haloSet = true;
					haloColorFrame.setVisibility(View.VISIBLE);
					pointPreview.setHalo(true);

				} else {
					haloSet = false;
					haloColorFrame.setVisibility(View.GONE);
					pointPreview.setHalo(false);
				}
			}
		});
		haloColorFrame = (RelativeLayout) findViewById(R.id.halo_color_frame);
		haloColorFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), haloSymbolizer.getPointPaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						haloSymbolizer.setPointColor(color);
						haloColorView.setBackgroundColor(color);
						pointPreview.invalidate();
					}
				});
				dialog.show();
			}
		});
		haloColorView = findViewById(R.id.halo_color);

		// Must run last, because the checkbox listener uses haloColorFrame, which is looked up
		// only after that listener is set.
		updatePreview();
	}

	private void updatePreview() {
		symbolColorView.setBackgroundColor(pointSymbolizer.getPointPaint().getColor());
		haloColorView.setBackgroundColor(haloSymbolizer.getPointPaint().getColor());
		// The bar position is the size minus the minimum, truncated; for example, 14.6 gives
		// progress 4.
		symbolSize.setProgress(((int)pointSymbolizer.getPointSize()) - MIN_SYMBOL_SIZE);
		symbolMark.setCurrentOptionIndex(getSymbolIndex(pointSymbolizer.getPointStyle()));
		if (haloSet) {
			haloToggle.setChecked(true);
			pointPreview.setHalo(true);
			haloColorFrame.setVisibility(View.VISIBLE);
		} else {
			haloToggle.setChecked(false);
			pointPreview.setHalo(false);
			haloColorFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the mark's position in AVAILABLE_SYMBOLS, or 0 (the square) for a mark not in the
	 * list.
	 */
	private int getSymbolIndex(PointSymbolizer.Marks pointStyle) {
		for (int i =0; i<AVAILABLE_SYMBOLS.length; i++)
			if (AVAILABLE_SYMBOLS[i].equals(pointStyle))
				return i;
		return 0;
	}

	/**
	 * Built once and then cached, so the chooser and onOptionChanged index the same option objects
	 * in AVAILABLE_SYMBOLS order.
	 */
	private List<PointSymbolOptionPreview> getSymbolOptions() {
		if(symbolOptions == null) {
			symbolOptions = new ArrayList<PointSymbolOptionPreview>(AVAILABLE_SYMBOLS.length);
			for(PointSymbolizer.Marks symbol : AVAILABLE_SYMBOLS){
				PointSymbolOptionPreview symbolOption = new PointSymbolOptionPreview(getContext(), symbol);
				symbolOptions.add(symbolOption);
			}
		}
		return symbolOptions;
	}

	@Override
	public void onOptionChanged(int newOptionIndex) {
		Log.d("PointSymbolChooser", "Setting option to " + newOptionIndex);
		PointSymbolOptionPreview symb = getSymbolOptions().get(newOptionIndex);
		PointSymbolizer.Marks newMark = symb.getMark();
		pointPreview.animatedSetMark(newMark);
	}
	@Override
	public Rule prepareStyledRule() {
		// Rebuilds the point symbolizers from scratch, adding the halo before the main symbol only
		// when haloSet is true. The returned rule is the object given to the constructor.
		mRule.clearPointSymbolizers();
		if (haloSet)
			mRule.addPointSymbolizer(haloSymbolizer);
		mRule.addPointSymbolizer(pointSymbolizer);
		return mRule;
	}
	@Override
	public boolean hasPreparedStyledRule() {
		return true;
	}
}
