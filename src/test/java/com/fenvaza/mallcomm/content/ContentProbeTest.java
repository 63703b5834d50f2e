package com.fenvaza.mallcomm.content;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.ItemActivity.SwipingItemActivity;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.feed.FavouritesFragment;
import com.fenvaza.mallcomm.feed.FeedFragment;
import com.fenvaza.mallcomm.feed.ItemListFragment;
import com.fenvaza.mallcomm.feed.ItemListSubclass;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

public class ContentProbeTest extends AppTest {
    static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    MainActivity main;

    void start() throws Exception {
        ShadowLog.stream = System.out;
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        Intent i = new Intent().putExtra("afterLogin", true);
        main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        waitFor(() -> NavigationManager.getInstance() != null && CategoryManager.getInstance().getCategory(21) != null);
    }

    <T extends ItemListFragment> ListView list(Class<T> type, int rows) throws Exception {
        waitFor(() -> { T f = find(main.getSupportFragmentManager(), type); return f != null && f.getView() != null
                && ((ListView) f.getView().findViewById(R.id.feedList)).getCount() >= rows; });
        ListView list = find(main.getSupportFragmentManager(), type).getView().findViewById(R.id.feedList);
        for (int k = 0; k < list.getCount(); k++) { Object o = list.getItemAtPosition(k); System.out.println("PROBE row " + (o instanceof StreamItem ? ((StreamItem) o).getStream().getTitle() : o)); }
        return list;
    }

    @Test
    public void item() throws Exception {
        start();
        AppHelper.openCategory(main, "News", CategoryManager.getInstance().getCategory(21), new NavigationTarget());
        ListView list = list(FeedFragment.class, 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        System.out.println("PROBE next " + next);
        SwipingItemActivity item = Robolectric.buildActivity(SwipingItemActivity.class, next).setup().get();
        waitFor(() -> item.findViewById(R.id.button1) != null);
        Button b = item.findViewById(R.id.button1);
        System.out.println("PROBE button " + b.getText() + " " + b.getVisibility());
        b.performClick();
        waitFor(() -> server.last("analytics/actions") != null);
        System.out.println("PROBE action " + server.last("analytics/actions"));
        item.findViewById(R.id.favourites_fab).performClick();
        Thread.sleep(500);
        NavigationManager.getInstance().selectTabAt(2);
        list(FavouritesFragment.class, 1);
    }

    @Test
    public void notifications() throws Exception {
        start();
        NavigationManager.getInstance().selectTabAt(1);
        list(ItemListSubclass.class, 1);
    }
}
