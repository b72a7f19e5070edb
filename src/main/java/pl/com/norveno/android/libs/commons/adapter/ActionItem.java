/*
 * Holds one entry for ActionItemAdapter: an icon resource id, or -1 for none, plus the row's title
 * text.
 */
package pl.com.norveno.android.libs.commons.adapter;

public class ActionItem {
    public final int imageResource;
    public final String titleResource;

    public ActionItem(int imageResource, String titleResource) {
        this.imageResource = imageResource;
        this.titleResource = titleResource;
    }
}
