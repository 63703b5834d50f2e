/*
 * Grid adapter for one dashboard page. It takes that page's slice of at most nine categories from
 * the full list and wraps each one in a DashboardIcon. The icon then fills a recycled or newly
 * inflated cell. A cell's place in the full list is pageIndex * 9 plus its position on the page.
 */
package com.fenvaza.mallcomm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.fenvaza.mallcomm.Helpers.DashboardIcon;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

import java.util.List;

public class DashboardGridAdapter extends BaseAdapter {

    private final int pageIndex;
	private final Context context;
    private DashboardIcon[] buttons;
    private int cellSize;
    private Object badgeKey;

    public DashboardGridAdapter(Context context, int pageIndex, List<Category> dashboardCategories, Object badgeKey, int cellSize) {
        this.context = context;
        this.pageIndex = pageIndex;
        // The cell size given by the pager is halved before it is passed to bindView.
        this.cellSize = cellSize / 2;
        this.badgeKey = badgeKey;

        if (dashboardCategories != null) {
            int itemCount;
            // With 20 categories, pages 0 and 1 get 9 items each. Page 2 gets 20 - 18 = 2 items,
            // at list indexes 18 and 19.
            if (dashboardCategories.size() < (pageIndex + 1) * 9) {
                itemCount = dashboardCategories.size() - pageIndex * 9;
            } else {
                itemCount = 9;
            }

            buttons = new DashboardIcon[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                int index = pageIndex * 9 + i;
                buttons[i] = new DashboardIcon(index, dashboardCategories.get(index));
            }
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
	public int getCount() {
		// A null category list gives an empty page instead of a crash.
		return buttons == null ? 0 : buttons.length;
	}

	@Override
	public Object getItem(int position) {
		return buttons == null ? null : buttons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View grid;

		// Only a LinearLayout is reused as the cell. A null or other convertView gets a fresh
		// inflate.
		if (convertView instanceof LinearLayout)
		{
			grid = convertView;
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			grid = inflater.inflate(R.layout.content_dashboard_button, null);
		}

        buttons[position].bindView(grid, cellSize, badgeKey);
		return grid;
	}

}
