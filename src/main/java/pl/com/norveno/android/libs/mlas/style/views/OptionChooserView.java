package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

import pl.com.norveno.android.libs.mlas.R;

/**
 * An OptionChooserScroll (R.id.symbol_scroll) under a frame that marks the place of the chosen
 * option, one option width from the left edge.
 */
public class OptionChooserView extends FrameLayout {

	private final OptionChooserScroll scroll;

	public OptionChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.option_chooser, this);
		scroll = (OptionChooserScroll) findViewById(R.id.symbol_scroll);
	}

	public void setSymbolOptions(List<? extends OptionPreviewView> options) {
		scroll.setOptions(options);
	}

	public void setOnSymbolChangedListener(OptionChooserScroll.OnOptionChangedListener listener) {
		scroll.setOnSymbolChangesListener(listener);
	}
}
