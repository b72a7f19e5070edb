/*
 * A vertical layout: a row of tab buttons, one for each ToolbarViewSection, above a column of item
 * buttons. openSection is the single place that changes the opened section. It stores the
 * section's name in AppProperties, marks the matching tab and rebuilds the item buttons from the
 * registered ToolbarItemListFactory. A factory must therefore be registered before the view is
 * built. While the view is attached, its selection listener calls openSection again. A tap on an
 * item runs startMapTool only once the map component is initialized.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The toolbar of the main screen: a tab for each section and, below them, the items that the
 * registered ToolbarItemListFactory gives for the opened section. A tap on an item starts its tool.
 * The opened section is kept in AppProperties; the items show their titles as the settings say.
 * The items are listed again when the selection changes, since some sections follow it.
 */
public class ToolbarView extends LinearLayout {

	private static final String TAG = ToolbarView.class.getSimpleName();

	private final LinearLayout itemsLayout;
	/**
	 * FOREST_TOOLS is used when AppProperties holds no stored section.
	 */
	private ToolbarViewSection openedSection = ToolbarViewSection.FOREST_TOOLS;

	private final OnClickListener sectionClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openSection((ToolbarViewSection) v.getTag());
		}
	};

	private final OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the item set in openSection. The cast relies on the factory's toolbar
			// items implementing MapToolStarter.
			ToolbarItem item = (ToolbarItem) v.getTag();
			MapComponent mapComponent = MapComponent.getInstance();
			// the tools work on a started map
			if (mapComponent.isInitialized()) {
				Log.d(TAG, "Starting " + item.getToolName());
				((MapToolStarter) item).startMapTool(mapComponent);
			}
		}
	};

	private final SelectionLayerManager.OnSelectionChangeListener selectionChangeListener =
			new SelectionLayerManager.OnSelectionChangeListener() {
				@Override
				public void onSelectionChange(SelectionLayerManager sender) {
					// Posting runs the rebuild later from the view's message queue, not inside the
					// selection manager's callback.
					post(new Runnable() {
						@Override
						public void run() {
							openSection(openedSection);
						}
					});
				}
			};

	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout sectionsLayout = new LinearLayout(context);
		// Titles are looked up by ordinal, so the array needs one entry per section in declaration
		// order; for example, MAP_TOOLS has ordinal 1 and takes titles[1].
		String[] titles = getResources().getStringArray(R.array.toolbar_section_titles);
		for (ToolbarViewSection section : ToolbarViewSection.values()) {
			Button tab = new Button(context);
			tab.setText(titles[section.ordinal()]);
			tab.setTag(section);
			tab.setBackgroundResource(R.drawable.tool_button_background_selector);
			tab.setOnClickListener(sectionClickListener);
			sectionsLayout.addView(tab);
		}
		addView(sectionsLayout);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(VERTICAL);
		addView(itemsLayout);

		String storedSection = AppProperties.getInstance().getToolbarOpenedSection();
		if (!StringUtils.isNullOrEmpty(storedSection)) {
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			openedSection = ToolbarViewSection.valueOf(storedSection);
		}
		// The items are filled in right away, then again in onAttachedToWindow.
		openSection(openedSection);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The manager keeps one listener, so this replaces whatever was set before;
		// onDetachedFromWindow removes it only if it is still this one.
		MapComponent.getInstance().getSelectionLayerManager().setOnSelectionChangeListener(
				selectionChangeListener);
		// Rebuilding here picks up selection changes made while the view was detached and had no
		// listener.
		openSection(openedSection);
	}

	@Override
	protected void onDetachedFromWindow() {
		// A toolbar of a newer activity may have set its own listener already.
		SelectionLayerManager selectionLayerManager = MapComponent.getInstance().getSelectionLayerManager();
		// The listener is compared by identity, so a listener set by another toolbar stays in
		// place.
		if (selectionLayerManager.getOnSelectionChangeListener() == selectionChangeListener)
			selectionLayerManager.setOnSelectionChangeListener(null);
		super.onDetachedFromWindow();
	}

	public ToolbarViewSection getOpenedSection() {
		return openedSection;
	}

	/**
	 * Shows the section's items, listed anew, and marks its tab.
	 */
	public void openSection(ToolbarViewSection section) {
		openedSection = section;
		AppProperties.getInstance().setToolbarOpenedSection(section.name());
		// Child 0 is the tab row, which the constructor adds before itemsLayout.
		LinearLayout sectionsLayout = (LinearLayout) getChildAt(0);
		for (int i = 0; i < sectionsLayout.getChildCount(); i++) {
			View tab = sectionsLayout.getChildAt(i);
			// Enum constants are singletons, so comparing the tag by reference is enough to pick
			// the one tab to mark.
			tab.setSelected(tab.getTag() == section);
		}
		// The old buttons are all removed and the item list is asked for again, because the
		// factory's list for a section may depend on the selection.
		itemsLayout.removeAllViews();
		boolean showTitles = AppProperties.getInstance().getToolbarShowTitles();
		int buttonSize = getResources().getDimensionPixelSize(R.dimen.map_button_size_small);
		for (ToolbarItem item : ToolbarItemListFactory.getInstance().getMapToolbarItems(section)) {
			Button button = new Button(getContext());
			button.setCompoundDrawablesWithIntrinsicBounds(0, item.imageResId, 0, 0);
			// The title is always kept as the content description and shown on long click, so it
			// stays reachable when showTitles is off.
			button.setContentDescription(getResources().getString(item.titleResId));
			if (showTitles) {
				button.setText(item.titleResId);
			}
			button.setMinimumWidth(buttonSize);
			button.setMinimumHeight(buttonSize);
			button.setBackgroundResource(R.drawable.tool_button_background_selector);
			button.setTag(item);
			button.setOnClickListener(itemClickListener);
			button.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
			itemsLayout.addView(button);
		}
	}
}
