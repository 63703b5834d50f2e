/*
 * Shows web content through WebViewHelper, which reads the intent extras, owns the web view, and
 * handles back, refresh, pause, resume and state saving. The static start methods fill the extras
 * it reads: url and title, and for category pages also the category id, the analytics flag,
 * optional post data and a NavigationTarget. onCreate runs setup, binds the views and loads, then
 * calls goBack on any NavigationTarget in the intent shortly afterwards.
 */
package com.fenvaza.mallcomm;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.fenvaza.mallcomm.Helpers.MallcommWebView;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.PostDataHelper;
import com.fenvaza.mallcomm.Helpers.WebViewHelper;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

public class WebViewActivity extends BaseActivity {

	private WebViewHelper webViewHelper;

	public static void startWithUrl(Context context, String url) {
		Intent webViewIntent = new Intent(context, WebViewActivity.class);
		// Only "url" is set, so the helper receives no title extra.
		webViewIntent.putExtra("url", url);
		context.startActivity(webViewIntent);
	}

	public static void startWithUrlAndTitle(Context context, String url, String title) {
		Intent webViewIntent = new Intent(context, WebViewActivity.class);
		webViewIntent.putExtra("url", url);
		webViewIntent.putExtra("title", title);
		context.startActivity(webViewIntent);
	}

	public static void startWithCategory(Context context, String url, String title, Category category, boolean runCategoriesAnalytics, NavigationTarget navigationTarget) {
		startWithCategoryAndPostData(context, url, null, title, category, runCategoriesAnalytics, navigationTarget);
	}

	public static void startWithCategoryAndPostData(Context context, String url, String postData, String title, Category category, boolean runCategoriesAnalytics, NavigationTarget navigationTarget) {
		Intent webViewIntent = new Intent(context, WebViewActivity.class);
		webViewIntent.putExtra("url", url);
		webViewIntent.putExtra("title", title);
		// category must not be null, since its id is read here unchecked.
		webViewIntent.putExtra("categoryid", category.id);
		webViewIntent.putExtra("runCategoriesAnalytics", runCategoriesAnalytics);
		// Post data goes through PostDataHelper instead of a direct putExtra. startWithCategory
		// passes null post data here too.
		PostDataHelper.getInstance().putExtra(postData, webViewIntent, "postData");

		if (navigationTarget != null) {
			navigationTarget.writeTo(webViewIntent);
		}

		context.startActivity(webViewIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// BaseActivity first routes the result to its scan, image and file helpers. The web helper
		// then gets the same result.
		webViewHelper.handleActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// A missing helper, or one that does not consume back, falls through to the default back
		// behaviour.
		if (webViewHelper == null || !webViewHelper.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		webViewHelper = new WebViewHelper(this);

		Intent intent = getIntent();
		// init must run first, because getTitle and getConfig below depend on the URL, title and
		// config it reads from the extras.
		webViewHelper.init(intent.getExtras());

		setTitle(webViewHelper.getTitle());

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// A full-screen config hides the action bar. Otherwise the up arrow is shown with the
			// custom back icon.
			if (webViewHelper.getConfig().isFullScreen()) {
				actionBar.hide();
			} else {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_navigate_before_white_32dp);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		// Order matters: setup, then bind the views, then load. Content is loaded only once
		// the web view and progress bar are attached.
		webViewHelper.setup();

		MallcommWebView webView = findViewById(R.id.web_view);
		webView.requestFocus();
		ProgressBar progressBar = findViewById(R.id.webViewProgressBar);
		webViewHelper.bindWebView(webView, progressBar);
		webViewHelper.bindViews();

		webViewHelper.load();

		NavigationTarget navigationTarget = NavigationTarget.fromIntent(getIntent());
		if (navigationTarget != null) {
			// Runs 250 ms later through a Handler on the main thread, and is skipped if the
			// activity began finishing in the meantime.
			new Handler().postDelayed(() -> {
				if (!isFinishing()) {
					navigationTarget.goBack();
				}
			}, 250);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_refresh, menu);

		int menuItemCount = menu.size();
		for (int i = 0; i < menuItemCount; i++) {
			MenuItem menuItem = menu.getItem(i);
			if (menuItem != null) {
				Drawable drawable = menuItem.getIcon();
				if (drawable != null) {
					// Mutating first means the tint changes only this menu's drawable, not the
					// state it shares with other uses of the same icon.
					drawable.mutate();
					drawable.setColorFilter(getResources().getColor(R.color.menuIconsColor), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (webViewHelper  != null) {
					// The helper hears of home first. super.onBackPressed then closes the screen
					// through the default path, skipping the handleBackPressed check in
					// onBackPressed above.
					webViewHelper.onHomePressed();
				}
				super.onBackPressed();
				return true;

			case R.id.action_refresh:
				if(webViewHelper != null){
					webViewHelper.refresh();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (webViewHelper != null) {
			webViewHelper.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (webViewHelper != null) {
			// The helper is re-attached to this activity before resume on every onResume, not only
			// the first.
			webViewHelper.attach(this);

			webViewHelper.resume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (webViewHelper != null) {
			// saveState is given no Bundle, so what it keeps is not written to outState.
			webViewHelper.saveState();
		}
	}

}
