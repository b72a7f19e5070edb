/*
 * Builds a form for styling map labels and shows a live preview of the chosen settings. Inputs are
 * a scale range bar, a font colour picker, a font size bar, a font style dropdown, a shadow size
 * bar and a shadow colour picker. Each listener writes its value into a field and calls
 * updatePreview, which copies every field onto the preview TextView. The constructor sets each
 * widget's start value before attaching its listener, then calls updatePreview once so the preview
 * matches the defaults.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.RangeSeekBar;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.sld.Rule;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Holds the current label settings in plain fields; updatePreview reads them all each time, so the
 * update order between widgets does not matter.
 */
public class LayerStyleTextLayout extends StylerView {
    private RelativeLayout mScaleView;
    private TextView mScaleInfo;
    /**
     * Created in code instead of the layout, then added to the style_scale_frame container.
     */
    private RangeSeekBar<Integer> mScaleBar;
    private Integer minScale = 0;
    /**
     * Starts at Integer.MAX_VALUE and keeps that value until the range bar first reports a change.
     */
    private Integer maxScale = Integer.MAX_VALUE;

    private TextView mLabelPreview;
    // Color
    private RelativeLayout mFontColor;
    /**
     * Starting colour for both the preview text and the colour swatch.
     */
    private int mSelectedFontColor = Color.BLACK;
    private View mFontColorView;
    // Size
    private float mSelectedFontSize = 10.0f;
    /**
     * Progress is the font size minus one, so progress 0 means size 1.
     */
    private SeekBar mFontSize;
    // Style
    public enum FontStyle {
        NORMAL,
        BOLD,
        ITALIC,
    }
    /**
     * Localised labels shown in the style dropdown; afterTextChanged matches typed text against
     * them exactly to pick a FontStyle.
     */
    private String mFontStyleNormal;
    private String mFontStyleBold;
    private String mFontStyleItalic;
    private FontStyle mSelectedFontStyle = FontStyle.NORMAL;
    private InstantAutoComplete mFontStyle;
    private ArrayAdapter<String> mFontStyleAdapter;

    // Shadow
    private float mSelectedShadowSize = 0.0f;
    private SeekBar mShadowSize;
    private RelativeLayout mShadowColor;
    private int mSelectedShadowColor = Color.LTGRAY;
    private View mShadowColorView;

    private Rule mRule;

	public LayerStyleTextLayout(Context context, MetaDatabaseHelper metaDbHelper){
		super(context);
	    // Every findViewById call below depends on this layout being inflated into the view first.
	    inflate(context, R.layout.layer_style_text_todo, this);

	    OptionChooserView pointSymbolChooser = (OptionChooserView)findViewById(R.id.point_symbol_chooser);
	    mScaleView = (RelativeLayout)findViewById(R.id.style_scale_view);
        mScaleInfo = (TextView) findViewById(R.id.style_scale_info);
        // The bar covers 0 to 100; its callback stores both ends and writes them as "min - max"
        // into the scale info text.
        mScaleBar = new RangeSeekBar<Integer>(0, 100, getContext());
        mScaleBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                minScale = minValue;
                maxScale = maxValue;
                mScaleInfo.setText(String.valueOf(minScale)+" - "+String.valueOf(maxScale));
            }
        });
        FrameLayout scaleBarFrame = (FrameLayout)findViewById(R.id.style_scale_frame);
        scaleBarFrame.addView(mScaleBar);

        mLabelPreview = (TextView)findViewById(R.id.style_label_preview);

        mFontColor = (RelativeLayout) findViewById(R.id.style_label_color);
        mFontColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // The dialog opens at the current font colour; cancelling leaves the field and
                // swatch as they are.
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), mSelectedFontColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // The field changes only on OK, then the swatch and preview are refreshed
                        // together.
                        mSelectedFontColor = color;
                        mFontColorView.setBackgroundColor(mSelectedFontColor);
                        updatePreview();
                    }
                });
                dialog.show();
            }
		});
        mFontColorView = findViewById(R.id.style_label_color_view);
        // Paints the swatch with the starting colour; the click handler above updates it again
        // after each pick.
        mFontColorView.setBackgroundColor(mSelectedFontColor);

        mFontSize = (SeekBar) findViewById(R.id.style_label_size_bar);
        // With the default size 10.0, progress becomes 9. This runs before the listener is
        // attached, so no callback fires here.
        mFontSize.setProgress((int)(mSelectedFontSize-1f));
        mFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // range from 1 to MAX
                mSelectedFontSize = (float)(progress + 1);
                // Progress p gives size p + 1, so dragging to 0 gives 1 and never 0.
                updatePreview();
            }
        });

        mFontStyleNormal = context.getString(R.string.style_font_normal);
        mFontStyleBold = context.getString(R.string.style_font_bold);
        mFontStyleItalic = context.getString(R.string.style_font_italic);

        mFontStyle = (InstantAutoComplete) findViewById(R.id.style_label_style);

        // Shows the label for the starting style. The text watcher is added later, so setting this
        // text does not trigger it.
        switch (mSelectedFontStyle) {
            case NORMAL:
                mFontStyle.setText(mFontStyleNormal);
                break;
            case BOLD:
                mFontStyle.setText(mFontStyleBold);
                break;
            case ITALIC:
                mFontStyle.setText(mFontStyleItalic);
                break;
        }

        // The adapter is filled in the same order as the enum: normal, bold, italic.
        mFontStyleAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
        mFontStyleAdapter.add(mFontStyleNormal);
        mFontStyleAdapter.add(mFontStyleBold);
        mFontStyleAdapter.add(mFontStyleItalic);
        mFontStyle.setAdapter(mFontStyleAdapter);

        mFontStyle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that matches none of the three labels, such as a partly typed word, leaves
                // the selected style and the preview unchanged.
                String fontStyle = s.toString();
                if(fontStyle.equals(mFontStyleNormal)) {
                    mSelectedFontStyle = FontStyle.NORMAL;
                    updatePreview();
                } else if(fontStyle.equals(mFontStyleBold)) {
                    mSelectedFontStyle = FontStyle.BOLD;
                    updatePreview();
                } else if(fontStyle.equals(mFontStyleItalic)) {
                    mSelectedFontStyle = FontStyle.ITALIC;
                    updatePreview();
                }
            }
        });

        mShadowSize = (SeekBar)findViewById(R.id.style_label_shadow_bar);

        // The default shadow size 0.0 gives progress 0; unlike font size, progress maps straight
        // to size with no offset.
        mShadowSize.setProgress((int)mSelectedShadowSize);
        mShadowSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // range from 0 to MAX
                mSelectedShadowSize = (float)progress;
                // Progress p gives shadow radius p, so 0 is allowed.
                updatePreview();
            }
        });

        mShadowColor = (RelativeLayout) findViewById(R.id.style_label_shadow_color);
        mShadowColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), mSelectedShadowColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Same flow as the font colour: the value is stored only on OK, then the
                        // swatch and preview are redrawn.
                        mSelectedShadowColor = color;
                        mShadowColorView.setBackgroundColor(mSelectedShadowColor);
                        updatePreview();
                    }
                });
                dialog.show();
            }
        });
        mShadowColorView = findViewById(R.id.style_label_shadow_color_view);
        mShadowColorView.setBackgroundColor(mSelectedShadowColor);

        // Applies every default to the preview at once. Every view that updatePreview touches has
        // been looked up by this point.
        updatePreview();
	}

    /**
     * Copies every stored setting onto the preview, so each listener can call it after changing a
     * single field.
     */
    void updatePreview() {
        mScaleInfo.setText(minScale+" - "+maxScale);
        mLabelPreview.setTextColor(mSelectedFontColor);
        // TextView.setTextSize(float) reads the value in scaled pixels, so size 10 shows as 10sp.
        mLabelPreview.setTextSize(mSelectedFontSize);
        // Each FontStyle value maps to the same style constant on the default typeface.
        switch (mSelectedFontStyle) {
            case NORMAL:
                mLabelPreview.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                break;
            case BOLD:
                mLabelPreview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                break;
            case ITALIC:
                mLabelPreview.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                break;
        }
        // The shadow sits directly behind the text with zero x and y offset; a radius of 0 removes
        // the shadow layer.
        mLabelPreview.setShadowLayer(
                mSelectedShadowSize,
                0, 0,
                mSelectedShadowColor
                );
    }

    @Override
    public boolean hasPreparedStyledRule() {
        return true;
    }

    @Override
    public Rule prepareStyledRule() {
        return null;
    }
}
