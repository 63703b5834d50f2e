/*
 * Lets the user page through a list of stream items in a ViewPager. Arrow buttons in a custom
 * action bar move between pages, and a floating menu opens or shares the current item's document
 * and toggles the item as a favourite. startItemActivity checks the list and hands it over through
 * the static PendingItemStore, not the intent. onCreate takes that list once, or takes back the
 * retained list after a configuration change, and finishes if neither exists. Each page selection
 * updates the arrows, sends analytics, marks the item read and recomputes hasDocument, which
 * together with showFavourites decides which menu buttons show. Read and favourite changes collect
 * in an ItemStateUpdater, which is posted on the EventBus when back leaves the activity.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SwipingItemActivity extends BaseActivity {
    private LinearLayout documentsLayout;
    private LinearLayout shareDocumentLayout;
    private LinearLayout favouritesLayout;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ItemPagerAdapter pagerAdapter;
    private ArrayList<StreamItem> items;

    /**
     * Flipped only in toggleMenu. While it is true, back closes the menu instead of leaving.
     */
    private boolean menuOpen = false;
    private FloatingActionButton menuMoreFab;
    private FloatingActionButton documentsFab;
    private FloatingActionButton shareDocumentFab;
    private FloatingActionButton favouritesFab;
    /**
     * hasDocument is recomputed for each page by updateDocumentsButton. showFavourites and
     * analyticsEnabled keep these defaults unless the launch extras override them.
     */
    private boolean hasDocument = true;
    private boolean showFavourites = true;
    private boolean analyticsEnabled = true;

    /**
     * When favourites are shown, the button is enabled only while the menu is open. Otherwise
     * toggleMenu enables it as the menu fades in. Hiding favourites also disables the button, and
     * the whole menu is then re-evaluated.
     */
    private void updateFavouritesVisibility() {
        if (showFavourites) {
            Logger.debug("FAB_FAVOURITE", "unhide");
            this.favouritesLayout.setVisibility(View.VISIBLE);
            if (this.menuOpen) {
                this.favouritesFab.setEnabled(true);
            }
        } else {
            Logger.debug("FAB_FAVOURITE", "hide");
            this.favouritesLayout.setVisibility(View.GONE);
            this.favouritesFab.setEnabled(false);
        }
        updateMenuVisibility();
    }

    private void updateMenuVisibility() {
        // The menu button shows if at least one action exists. The share button also needs a
        // document and the document_attachment_share resource, so without a document it is hidden
        // even when that resource is true.
        if (this.hasDocument || this.showFavourites) {
            Logger.debug("FAB_MENU", "unhide menu");
            this.menuMoreFab.setVisibility(View.VISIBLE);
            this.menuMoreFab.setEnabled(true);
            boolean displayShareButton = false;
            if (this.hasDocument) {
                this.documentsLayout.setVisibility(View.VISIBLE);
                this.documentsFab.setVisibility(View.VISIBLE);
                displayShareButton = MallcommApplication.getBooleanResource(R.bool.document_attachment_share);
            }
            this.shareDocumentLayout.setVisibility(displayShareButton ? View.VISIBLE : View.GONE);
            this.shareDocumentFab.setVisibility(displayShareButton ? View.VISIBLE : View.GONE);
            if (this.showFavourites) {
                this.favouritesLayout.setVisibility(View.VISIBLE);
                this.favouritesFab.setVisibility(View.VISIBLE);
            }
        } else {
            Logger.debug("FAB_MENU", "hide menu");
            // An open menu is closed by clicking the menu button in code, so the icon animation
            // and the menuOpen flip run through the same path as a tap. callOnClick needs API 15,
            // so below that the menu stays flagged open.
            if (this.menuOpen) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    this.menuMoreFab.callOnClick();
                }
            }
            this.menuMoreFab.setVisibility(View.GONE);
            this.favouritesLayout.setVisibility(View.GONE);
            this.favouritesFab.setVisibility(View.GONE);
            this.documentsLayout.setVisibility(View.GONE);
            this.documentsFab.setVisibility(View.GONE);
            this.shareDocumentLayout.setVisibility(View.GONE);
            this.shareDocumentFab.setVisibility(View.GONE);
            this.menuMoreFab.setEnabled(false);
            this.shareDocumentFab.setVisibility(View.GONE);

        }
    }

    public static class NoItemsException extends Exception {
        public NoItemsException() {
            super("Swiping tool requires at least one item in the list.");
        }
    }

    public static class WrongPositionException extends Exception {
        public WrongPositionException() {
            super("Possition of the first shown item has to be >= 0 and less than number of items in the list!");
        }
    }

    /**
     * Preconditions: items is non-empty and position is a valid index into it, so for 3 items it
     * is 0 to 2. Both are checked before anything is stored or started.
     */
    public static void startItemActivity(Context context, int position, ArrayList<StreamItem> items, String categoryTitle, boolean showStars, boolean sendAnalytics)
            throws NoItemsException, WrongPositionException {
        // A null list is rejected the same way as an empty one, and both checks run before the
        // store or the intent is touched.
        if (items ==null|| (items.size() == 0)) {
            throw new NoItemsException();
        }
        if (position < 0 || position >= items.size()) {
            throw new WrongPositionException();
        }

        Logger.debug("OPEN_ITEM", "START ACTIVITY");
        final Intent intent = new Intent(context, SwipingItemActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("category_title", categoryTitle);
        // The list goes through the static store and the intent carries only the position and
        // flags. onCreate then takes the list from the store.
        PendingItemStore.getInstance().setPendingItems(items);
        intent.putExtra("show_stars", showStars);
        intent.putExtra("send_analytics", sendAnalytics);
        context.startActivity(intent);

    }

    /**
     * Collects read and favourite changes made while paging. onBackPressed posts it on the
     * EventBus as the activity leaves.
     */
    final ItemStateUpdater stateUpdates = new ItemStateUpdater();

    public static class PendingItemStore {
        /**
         * A single instance that holds at most one pending list. A second start before the first
         * activity's onCreate takes its list replaces the first list.
         */
        static PendingItemStore instance = new PendingItemStore();
        /**
         * volatile, so a list set on one thread is seen when another thread takes it.
         */
        volatile ArrayList<StreamItem> pendingItems = null;

        public static PendingItemStore getInstance() {
            return instance;
        }

        public void setPendingItems(ArrayList<StreamItem> items) {
            // Builds a new StreamItem for each entry and carries over the favourite, read and
            // streamScl values. The pager then works on these new objects, not on the caller's
            // items.
            ArrayList<StreamItem> newObjects = new ArrayList<>();
            for (StreamItem item : items) {
                StreamItem newItem = new StreamItem(item.getStream(), false, item.sourceId, item.getLabel(), item.highlighted);
                newItem.setFavourite(item.isFavourite());
                newItem.setRead(item.isRead());
                Logger.debug("ItemSender", "streamScl is null: " + (item.getStreamScl() == null));
                newItem.setStreamScl(item.getStreamScl());

                newObjects.add(newItem);
            }
            this.pendingItems = newObjects;
        }

        /**
         * Take-and-clear: the list is returned once and later calls get null until another list is
         * set. A recreated activity with no retained list therefore finishes.
         */
        public ArrayList<StreamItem> takePendingItems() {
            ArrayList<StreamItem> result = pendingItems;
            pendingItems = null;
            return result;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back closes an open menu. Only a back with the menu closed posts the collected
        // state and leaves.
        if (menuOpen && menuMoreFab != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            menuMoreFab.callOnClick();
        } else {
            EventBus.getDefault().post(this.stateUpdates);
            super.onBackPressed();
        }
    }

    private void animateMenuIcon(final FloatingActionButton actionButton) {
        // The animated values 0 to 5 index the six frames below, so the range and the array must
        // stay the same size. The interpolator is linear, so over 400 ms the frames advance
        // evenly. lastFrame skips updates that would set the frame already shown.
        ValueAnimator animator = ValueAnimator.ofInt(0, 5).setDuration(400);
        animator.setInterpolator(new LinearInterpolator());
        final int[] drawables = {R.drawable.ic_menu_more, R.drawable.ic_menu_more_to_close_1, R.drawable.ic_menu_more_to_close_2, R.drawable.ic_menu_more_to_close_3, R.drawable.ic_menu_more_to_close_4, R.drawable.ic_menu_close};
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int lastFrame = -1;

            public void onAnimationUpdate(ValueAnimator animation) {
                int frame = (int) animation.getAnimatedValue();
                if (lastFrame != frame) {
                    actionButton.setImageDrawable(getResources().getDrawable(drawables[frame]));
                    lastFrame = frame;
                }
            }
        });
        // This reads menuOpen before toggleMenu flips it. A closed menu plays more-to-close
        // forward, and an open one plays it in reverse.
        if (!menuOpen) {
            animator.start();
        } else {
            animator.reverse();
        }
    }

    private void toggleMenu(final RelativeLayout moreMenu) {
        this.menuOpen = !menuOpen;
        if (menuOpen) {
            // Alpha is reset to 0 and the view is shown at the start, so the menu fades in from
            // invisible. Only the actions that exist on this page are enabled.
            moreMenu.animate().alpha(1.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moreMenu.setAlpha(0f);
                    moreMenu.setVisibility(View.VISIBLE);
                    if (SwipingItemActivity.this.hasDocument) {
                        SwipingItemActivity.this.documentsFab.setEnabled(true);
                    }
                    if (SwipingItemActivity.this.showFavourites) {
                        SwipingItemActivity.this.favouritesFab.setEnabled(true);
                    }
                }
            });
        } else {
            // The menu is hidden and its buttons disabled only at the end of the fade, so they
            // stay on screen while it fades out.
            moreMenu.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    moreMenu.setVisibility(View.GONE);
                    SwipingItemActivity.this.documentsFab.setEnabled(false);
                    SwipingItemActivity.this.favouritesFab.setEnabled(false);
                }
            });

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used when the activity was started without extras: first page and an empty title.
        int position = 0;
        String categoryTitle = "";
        setContentView(R.layout.activity_item_with_swiping);
        Logger.debug("OPEN_ITEM", "onCreate SwipingItemActivity");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_actionbar);

        if (actionBar != null) {
            leftArrow = actionBar.getCustomView().findViewById(R.id.left_arrow);
            leftArrow.setImageDrawable(this.getTintedDrawable(R.drawable.ic_arrow_left, R.color.menuIconsColor));
            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager is held in a static field that is assigned later in onCreate,
                    // hence the null check. Each tap moves one page.
                    if (viewPager != null) {
                        viewPager.arrowScroll(View.FOCUS_LEFT);
                    }
                }
            });
            rightArrow = actionBar.getCustomView().findViewById(R.id.right_arrow);
            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.arrowScroll(View.FOCUS_RIGHT);

                    }
                }
            });
            rightArrow.setImageDrawable(this.getTintedDrawable(R.drawable.ic_arrow_right, R.color.menuIconsColor));

        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                position = extras.getInt("position");
                // The items come from the static store, not the intent; an activity recreated on a
                // configuration change takes back the list of the one it replaces. If none are
                // waiting, the activity finishes before any view setup, because the code below
                // dereferences items.
                this.items = (ArrayList<StreamItem>) getLastCustomNonConfigurationInstance();
                // An activity recreated on a configuration change gets the list retained by
                // onRetainCustomNonConfigurationInstance, and only a fresh start takes from the
                // store.
                if (this.items == null) {
                    this.items = PendingItemStore.getInstance().takePendingItems();
                }
                if(this.items == null) {
                    finish();
                    return;
                }
                Logger.debug("OPEN_ITEM", "onCreate for position: " + String.valueOf(position));
                // The arrows are set for the start position here, before the pager exists. Later
                // pages update them in onPageSelected.
                updateArrows(position);
                if (extras.containsKey("category_title")) {
                    categoryTitle = extras.getString("category_title");
                }
                if (extras.containsKey("show_stars")) {
                    this.showFavourites = extras.getBoolean("show_stars");
                }
                if (extras.containsKey("send_analytics")) {
                    this.analyticsEnabled = extras.getBoolean("send_analytics");
                }
            }
        }


        final RelativeLayout moreMenu = findViewById(R.id.menu_more_view);
        this.menuMoreFab = findViewById(R.id.menu_more_button);
        this.menuMoreFab.setOnClickListener(view -> {
            // The icon animation has to run before toggleMenu, because it reads menuOpen before
            // the flip to pick its direction.
            animateMenuIcon(this.menuMoreFab);
            toggleMenu(moreMenu);
        });
        this.documentsLayout = findViewById(R.id.documents_layout);
        this.documentsFab = findViewById(R.id.documents_fab);
        this.documentsFab.setImageDrawable(getTintedDrawable(R.drawable.ic_paperclip, R.color.colorAccentTer));
        this.documentsFab.setOnClickListener(view -> openCurrentDocument());
        this.shareDocumentLayout = findViewById(R.id.share_document_layout);
        this.shareDocumentFab = findViewById(R.id.shareDocument_fab);
        this.shareDocumentFab.setOnClickListener(view -> shareCurrentDocument());
        // These calls need the views found just above them. updateFavouritesVisibility leads to
        // updateMenuVisibility, which uses every menu view, so it must come after all the
        // findViewById calls.
        updateDocumentsButton(position);
        this.favouritesLayout = findViewById(R.id.favourites_layout);
        this.favouritesFab = findViewById(R.id.favourites_fab);
        this.favouritesFab.setOnClickListener(view -> toggleFavourite());
        updateFavouritesVisibility();
        if (items.get(0).isFavourite()) {
            Logger.debug("FAVOURITES", "LIKE");
            this.favouritesFab.setImageDrawable(getTintedDrawable(R.drawable.star_full, R.color.colorAccentTer));
        } else {
            Logger.debug("FAVOURITES", "UNLIKE");
            this.favouritesFab.setImageDrawable(getTintedDrawable(R.drawable.star, R.color.colorAccentTer));
        }
        TextView textViewTitle = actionBar.getCustomView().findViewById(R.id.categoryTitleTextView);
        // The action bar shows the category title cut by truncateTitle.
        textViewTitle.setText(truncateTitle(categoryTitle));
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager(), items);
        // Keeps one page on each side of the current one built and attached.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            private static final String TAG = "SwipingItemActivity";

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                Logger.debug(TAG, "onPageChange: " + i);
                updateArrows(i);
                // An index the list does not contain gives null, so analytics and read marking are
                // skipped for it, while the menu is still updated.
                final StreamItem item = getCurrentItem();
                if (item != null) {
                    Logger.debug(TAG, "item id: " + item.getStream().getId());
                    Logger.debug(TAG, "streamScl is null: " + (item.getStreamScl() == null));
                    sendItemAnalytics(item);
                    // The item is added to stateUpdates only when markRead returns true.
                    if (item.markRead(SwipingItemActivity.this, true)) {
                        stateUpdates.markAsRead(item);
                    }
                }
                // updateDocumentsButton must run before updateMenuVisibility, because it sets the
                // hasDocument flag that the menu reads.
                updateDocumentsButton(i);
                updateFavouriteIcon();
                updateMenuVisibility();
            }


        };
        viewPager.addOnPageChangeListener(pageListener);
        // Selecting the page the pager is already on fires no onPageSelected, and a new pager
        // starts on page 0. For position 0 the handler is therefore posted by hand, so the first
        // page also gets analytics and read marking.
        viewPager.setCurrentItem(position, false);
        if (position == 0) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    // Run the page selection handling once for the first page
                    pageListener.onPageSelected(0);
                }
            });
        }
        Logger.debug("OPEN_ITEM", "onCreate end");
    }

    /** The list outlives a configuration change (the device turned): onCreate takes it back. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the list that onCreate takes back after a configuration change, instead of going
        // to PendingItemStore again.
        return items;
    }

    private void updateFavouriteIcon() {
        // When favourites are hidden the star icon is left as it was.
        if (this.showFavourites) {
            if (isCurrentItemFavourite()) {
                Logger.debug("FAVOURITES", "LIKE");
                this.favouritesFab.setImageDrawable(SwipingItemActivity.this.getTintedDrawable(R.drawable.star_full, R.color.colorAccentTer));
            } else {
                Logger.debug("FAVOURITES", "UNLIKE");
                this.favouritesFab.setImageDrawable(SwipingItemActivity.this.getTintedDrawable(R.drawable.star, R.color.colorAccentTer));
            }
        }
    }

    private void updateDocumentsButton(int position) {
        // An index outside the list counts as no document, because hasDocumentAt gets null from
        // getItemAt.
        this.hasDocument = hasDocumentAt(position);
        if (this.hasDocument) {
            this.documentsLayout.setVisibility(View.VISIBLE);
            this.documentsFab.setEnabled(true);
        } else {
            this.documentsLayout.setVisibility(View.GONE);
            this.documentsFab.setEnabled(false);
        }
    }

    private Drawable getTintedDrawable(int icon, int color) {
        Drawable drawable = getResources().getDrawable(icon);
        // mutate gives this drawable its own state, so the tint does not change other uses of the
        // same icon resource.
        drawable.mutate();
        // SRC_ATOP keeps the icon's shape and paints it in the given color.
        drawable.setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    private void toggleFavourite() {
        updateFavouritesVisibility();
        if (this.showFavourites && viewPager != null) {
            final StreamItem item = getCurrentItem();
            if (item != null) {
                // The favourite is toggled on the current item, the star on the button is updated,
                // and the item is added to stateUpdates so the change is posted when the activity
                // leaves.
                item.toggleFavourite(SwipingItemActivity.this);
                item.updateFabStar(SwipingItemActivity.this.favouritesFab, item.isFavourite(), showFavourites);
                updateFavouritesVisibility();
                this.stateUpdates.addFavourite(item);
            }
        }
    }



    private StreamItem getCurrentItem() {
        if (viewPager != null) {
            int i = viewPager.getCurrentItem();
            Logger.debug("FAVOURITES", "i: " + i);
            return getItemAt(i);
        }
        return null;
    }

    private String truncateTitle(String title) {
        if (title != null) {
            // Titles longer than 30 characters are cut to 30 plus "...". A 45-character title
            // becomes 33 characters, and a 30-character title stays unchanged.
            return title.length() > 30 ? title.substring(0, 30) + "..." : title;
        }
        return "";
    }

    private StreamItem getItemAt(int i) {
        // The index must be within the list: with 3 items, 0 to 2 return an item, while 3 or -1
        // return null.
        if (items != null && i >= 0 && items.size() > i) {
            return items.get(i);
        }
        return null;
    }

    private boolean isCurrentItemFavourite() {
        return getCurrentItem().isFavourite();
    }

    private void sendItemAnalytics(final StreamItem item) {
        Logger.debug("SwipingItemActivity", "sendAnalytics: " + this.analyticsEnabled);
        if (this.analyticsEnabled) {
            AnalyticsRequests.sendItemAnalytics(SwipingItemActivity.this, item);
        }

    }

    /**
     * Static, so it is shared by every instance of this activity and is visible to other classes.
     * The arrow listeners null-check it because it is set only late in onCreate.
     */
    public static ViewPager viewPager;

    private void updateArrows(final int i) {
        if (leftArrow != null) {
            // With 3 items, page 0 hides the left arrow and shows the right one, and page 2 does
            // the reverse. With a single item both arrows are hidden.
            if (i > 0) {
                leftArrow.setVisibility(View.VISIBLE);
            } else {
                leftArrow.setVisibility(View.GONE);
            }
        }
        if (rightArrow != null && items != null) {
            if (i < items.size() - 1) {
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                rightArrow.setVisibility(View.GONE);
            }
        } else if (rightArrow!= null) {
            rightArrow.setVisibility(View.GONE);
        }
    }

    public boolean hasDocumentAt(int i) {
        StreamItem item = getItemAt(i);
        if (item != null) {
            return item.hasDocument();
        }
        return false;
    }

    public void shareCurrentDocument() {
        Logger.debug("SwipingItemActivity", "get document to share");
        final StreamItem item = getCurrentItem();
        if (item != null) {
            // Sharing is left to the item itself, and nothing happens when no current item exists.
            item.shareDocument(SwipingItemActivity.this);
        }
    }

    public void openCurrentDocument() {
        Logger.debug("SwipingItemActivity", "get document");
        final StreamItem item = getCurrentItem();
        if (item != null) {
            // Opening is left to the item itself, and nothing happens when no current item exists.
            item.openDocument(SwipingItemActivity.this);
        }
    }
}
