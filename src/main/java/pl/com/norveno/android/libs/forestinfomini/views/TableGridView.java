/*
 * Shows a list whose rows are split into fixed columns of text, with each column's header, width
 * and bold highlighting described by a column object. A caller subclasses the inner adapter,
 * supplies the cell strings for each item and passes the columns to setColumns. setColumns stores
 * the columns and their total width on the enclosing view and attaches the adapter. getView then
 * builds each row's cells from that shared state and fills them per item, so setColumns must run
 * before rows are drawn.
 */
package pl.com.norveno.android.libs.forestinfomini.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import pl.com.norveno.android.libs.forestinfomini.R;

public class TableGridView extends ListView
{
    /**
     * Written by the adapter's setColumns; until then the count is zero and rows get no cells.
     */
    private TableGridColumn[]   mColumns       = null;
    private int                 mColumnCount   = 0;
    /**
     * Sum of the unscaled column widths, used as the denominator for each cell's layout weight.
     */
    private float               mColumnsWidth  = 0.0f;


    public TableGridView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public static class TableGridColumn
    {
        private String      mHeaderText = null;
        /**
         * Width in density-independent units; getView multiplies it by the display's scaled
         * density.
         */
        private float       mWidth      = 50.0f;
        private boolean     mHightlight = false;

        public TableGridColumn( String headerText, float width )
        {
            mHeaderText = headerText;
            mWidth = width;
        }

        public TableGridColumn( String headerText, float width,
            boolean highlight )
        {
            this( headerText, width );
            mHightlight = highlight;
        }

        public String getHeaderText()
        {
            return mHeaderText;
        }

        public void setHeaderText( String headerText )
        {
            mHeaderText = headerText;
        }

        public float getWidth()
        {
            return mWidth;
        }

        public void setWidth( float width )
        {
            mWidth = width;
        }

        public boolean isHighlighted()
        {
            return mHightlight;
        }

        public void setHighlight( boolean hightlight )
        {
            mHightlight = hightlight;
        }
    }

    /**
     * Non-static, so each adapter reads the column state of the view instance it was created with.
     */
    public abstract class TableGridAdapter<T> extends ArrayAdapter<T>
    {
        public TableGridAdapter( Context context )
        {
            super( context, R.layout.forestinfomini_tablegrid_row );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            LinearLayout row = ( LinearLayout )convertView;
            // A fresh row gets its cells and dividers built once; a recycled row keeps that
            // structure and only has its text replaced.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().
                  getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                float scale = getResources().getDisplayMetrics().scaledDensity;

                row = ( LinearLayout )inflater.inflate(
                    R.layout.forestinfomini_tablegrid_row, null );

                for( int i = 0; i < mColumnCount; i++ )
                {
                    TableGridColumn column = mColumns[ i ];
                    inflater.inflate( R.layout.forestinfomini_tablegrid_row_cell,
                        row, true );

                    // Cells alternate with divider views, so cell i sits at child index 2 * i
                    TextView cell = ( TextView )row.getChildAt( i > 0 ? i * 2 :
                        i );
                    float colWidth = column.getWidth() * scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 50 at scale
                    // 1.5 gives 75.5, which becomes 75.
                    cell.setWidth( ( int )( colWidth + 0.5f ) );
                    LinearLayout.LayoutParams cellLp =
                        ( LinearLayout.LayoutParams )cell.getLayoutParams();
                    // The weight keeps the columns' relative widths when the row stretches: widths
                    // 50 and 100 at scale 2 give weights 100/150 and 200/150, still a 1:2 ratio.
                    cellLp.weight = colWidth / mColumnsWidth;

                    if( column.isHighlighted() )
                    {
                        cell.setTypeface( cell.getTypeface(),
                            Typeface.BOLD );
                    }

                    // A divider goes only between cells, so the last cell has none.
                    if( i < mColumnCount - 1 )
                    {
                        inflater.inflate(
                            R.layout.forestinfomini_tablegrid_cell_divider,
                            row, true );
                    }
                }
            }

            T item = getItem( position );
            // The returned array needs at least one entry per column, or the loop below runs past
            // its end.
            String[] rowData = prepareData( item );

            for( int i = 0; i < mColumnCount; i++ )
            {
                TextView cell = ( TextView )row.getChildAt( i > 0 ? i * 2 :
                    i );
                cell.setText( rowData[ i ] );
            }

            return row;
        }

       protected abstract String[] prepareData( T item );

        /**
         * Returns null unless a subclass overrides it; the code shown here never calls it.
         */
        protected String getItemId( T item )
        {
            return null;
        }

        public void setColumns( TableGridColumn[] columns )
        {
            TableGridView.this.mColumns = columns;
            // Summing here means that later changes to a column's width do not reach the weights
            // until setColumns is called again.
            TableGridView.this.mColumnCount = columns.length;
            TableGridView.this.mColumnsWidth = 0.0f;
            for( TableGridColumn col : columns )
            {
                TableGridView.this.mColumnsWidth += col.getWidth();
            }
            TableGridView.this.setAdapter( this );
        }
    }
}
