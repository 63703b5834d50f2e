/*
 * Gives the content tests a logged-in main screen and shared helpers for driving it. startMain
 * must run first: it logs in, builds MainActivity and sets main, and every other helper reads
 * main. After that, open shows a category, shown and find locate a fragment anywhere in the nested
 * fragment managers, and list waits until that fragment's feed list has an exact row count. rows
 * turns the list into strings, and click taps a row chosen by its text.
 */
package com.fenvaza.mallcomm.content;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.DataBaseWithORM.DataBaseHelper;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.NavigationManager;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

import java.util.ArrayList;
import java.util.List;

/** Anna logged in, on the main screen; the content screens are reached from there. */
public abstract class ContentTestBase extends AppTest {

    /**
     * Null until startMain runs, so open, shown and list fail if called before it.
     */
    protected MainActivity main;

    protected void startMain() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // The afterLogin extra goes to MainActivity as it would after a real login. setup() takes
        // the activity through create, start and resume before it is returned.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("afterLogin", true)).setup().get();
        // Waits for both the navigation singleton and category 21, because open passes
        // getCategory's result straight to AppHelper.openCategory, and the feed tests open
        // category 21 first.
        waitFor(() -> NavigationManager.getInstance() != null && CategoryManager.getInstance().getCategory(21) != null);
    }

    /** Opens a category as the dashboard does. */
    protected void open(int categoryId) {
        // Passes null for the second argument and a fresh NavigationTarget; only WebScreensTest
        // passes a category name here.
        AppHelper.openCategory(main, null, CategoryManager.getInstance().getCategory(categoryId), new NavigationTarget());
    }

    protected <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        // The view must exist as well as the fragment, because getView() is null until the
        // fragment has built its view. find runs again on every check, so a fragment added after
        // the wait began is still found.
        waitFor(() -> find(main.getSupportFragmentManager(), type) != null && find(main.getSupportFragmentManager(), type).getView() != null);
        // Looks the fragment up once more and returns that match to the caller.
        return find(main.getSupportFragmentManager(), type);
    }

    /**
     * Searches depth-first: each fragment is checked before its own children, so the first match
     * in getFragments order wins. Returns null when no fragment at any depth has the type.
     */
    static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    /** The list of a shown list screen once it has this many rows. */
    protected ListView list(Class<? extends Fragment> type, int rows) throws InterruptedException {
        // The ListView is taken once from the fragment's view. The wait needs the count to equal
        // rows exactly, so a list that grows past that number makes the wait go on.
        ListView list = shown(type).getView().findViewById(R.id.feedList);
        waitFor(() -> list.getCount() == rows);
        return list;
    }

    /** The rows as shown: item titles, and section headers as they read. */
    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Item rows give their stream's title. Any other row, such as a section header, gives
            // String.valueOf, so a null row reads as "null".
            out.add(row instanceof StreamItem ? ((StreamItem) row).getStream().getTitle() : String.valueOf(row));
        }
        return out;
    }

    protected static void click(ListView list, String title) {
        // indexOf finds the first row with that text, so the title must be present. With duplicate
        // titles the top one is clicked.
        int i = rows(list).indexOf(title);
        // The row view is built through the adapter so the click listener gets a view, position
        // and id, as it would from a tap.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
    }
}
