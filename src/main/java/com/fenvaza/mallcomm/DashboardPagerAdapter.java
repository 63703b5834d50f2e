/*
 * Pages the dashboard categories in groups of nine, with one GridView and its own
 * DashboardGridAdapter per page. The caller sets the public fields dashboardItems, context and
 * badgeKey before the pager uses the adapter. Each grid is tagged with its position so
 * findPageAdapter can reach a live page's adapter. A click maps the cell back to the full list and
 * opens that category; a long click shows the cell's label in a toast.
 */
package com.fenvaza.mallcomm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DisplayUtils;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

import java.util.List;

public class DashboardPagerAdapter extends PagerAdapter {
    public List<Category> dashboardItems;
	public int pageCount;
	public Context context;
    public Object badgeKey;

    private String gridTag(int position) { return "MyGridView" + position; }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((GridView) object);
	}

	@Override
	public int getCount() {
        // Rounds up, so 19 categories give 3 pages and 18 give 2. An empty list gives 0 pages,
        // while a null list still gives one page whose grid has no items.
        return dashboardItems != null ? (int)Math.ceil(dashboardItems.size() / 9.0) : 1;
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Logger.debug("MyPagerAdapter", "instantiateItem position=" + position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.content_dashboard_grid, null);
		GridView gridView = view.findViewById(R.id.dashboardGrid);

        // A third of 350dp in pixels: at 2x density, 700 px gives 233, which the grid adapter
        // halves again.
        int cellSize = Math.round(DisplayUtils.dpToPx(350f, context)) / 3;
        final DashboardGridAdapter adapter = new DashboardGridAdapter(context, position, dashboardItems, badgeKey, cellSize);

        gridView.setAdapter(adapter);
		gridView.setTag(gridTag(position));

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				Logger.debug("MyPagerAdapter", "Long Click");
				TextView tv = v.findViewById(R.id.iconText);
				Toast.makeText(v.getContext(), tv.getText(), Toast.LENGTH_LONG).show();
				return true;
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Logger.debug("MyPagerAdapter", "Click");
				try {
					// Turns the position on this page into a list index. For example, cell 4 on
					// page 2 is 2 * 9 + 4 = 22.
					final int index = (adapter.getPageIndex() * 9) + position;
					Logger.debug("MyPageAdapter", "index: " + index);

                    Category category = dashboardItems.get(index);
					AppHelper.openCategory(context, category.name, category, new NavigationTarget());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The GridView is both the page view added here and the returned key, which is what
		// isViewFromObject compares and destroyItem casts.
		container.addView(gridView, 0);
		return gridView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // pages pick up a changed dashboardItems.
        return POSITION_NONE;
    }

    /**
     * Returns null in three cases: the container is null, no view carries this page's tag (the
     * page is not instantiated), or the tagged view is not a grid backed by a
     * DashboardGridAdapter.
     */
    public DashboardGridAdapter findPageAdapter(ViewGroup container, int position) {
        if (container != null) {
            View v = container.findViewWithTag(gridTag(position));
            if (v instanceof GridView) {
                ListAdapter adapter = ((GridView) v).getAdapter();
                if (adapter instanceof DashboardGridAdapter) {
                    return (DashboardGridAdapter) adapter;
                }
            }
        }
        return null;
    }
}
