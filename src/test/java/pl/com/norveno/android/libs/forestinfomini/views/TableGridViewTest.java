/*
 * Robolectric test of one TableGridView row. An anonymous TableGridAdapter passes each String[]
 * through unchanged. The adapter gets one three-string item and two columns with weights 50 and
 * 100. The row must hold cell, divider, cell, with the string beyond the second column left out.
 * The first cell's layout weight must be its share of the total weight.
 */
package pl.com.norveno.android.libs.forestinfomini.views;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TableGridViewTest {

    @Test
    public void rowHoldsOneCellPerColumnWithDividersBetween() {
        TableGridView grid = new TableGridView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        TableGridView.TableGridAdapter<String[]> adapter = grid.new TableGridAdapter<String[]>(
                RuntimeEnvironment.getApplication()) {
            @Override
            protected String[] prepareData(String[] item) {
                return item;
            }
        };
        // The third string has no column, so the test expects it to appear nowhere in the row.
        adapter.add(new String[] {"species", "pine", "ignored"});
        adapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn("name", 50, true),
                new TableGridView.TableGridColumn("value", 100) });

        LinearLayout row = (LinearLayout) adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // Three children: one cell for each of the two columns and one divider between them.
        assertEquals(3, row.getChildCount());
        assertEquals("species", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("pine", ((TextView) row.getChildAt(2)).getText().toString());
        // widths are shared out by the columns' weights
        assertEquals(1f / 3, ((LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams()).weight, 1e-6);
    }
}
