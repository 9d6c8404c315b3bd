/*
 * Each constant pairs an item layout resource with the column count and column width that
 * BrowserFragment.setLayout applies to the grid.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.R;
import android.widget.GridView;

public enum BrowserLayout { 
    
    /**
     * GridView.AUTO_FIT fits as many columns of the given width as possible.
     */
    Icons(R.layout.filesystem_item_icon_layout, GridView.AUTO_FIT, R.dimen.filesystem_grid_width), 
    /**
     * A width of -1 is not a resource id; setLayout skips the dimension lookup for it.
     */
    List(R.layout.filesystem_item_list_layout, 1, -1), 
    Devices(R.layout.backup_device_adapteritem, 1, -1),
    Details(R.layout.filesystem_item_details_layout, 1, -1);
    
    
    private final int adapterLayout;
    private final int columnWidth;
    private final int numColumns;
    
    /**
     * Arguments come as layout, columns, width, matching the order used in the constants above.
     */
    private BrowserLayout(int resourceId, int numColumns, int columnWidth) {
        adapterLayout = resourceId;
        this.numColumns = numColumns;
        this.columnWidth = columnWidth;
    }
    
    public int adapterLayout()  { return adapterLayout; }
    public int numColumns()     { return numColumns;    }
    public int columnWidth()    { return columnWidth;   }
}
