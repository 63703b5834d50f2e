/*
 * Shows a category's RSS feed. newInstance stores only the category id, which the base class
 * resolves into category, and onActivityCreated and a long refresh start FetchFeedTask. The task
 * downloads category.url in the background and pull-parses each item element into a DBStream. On
 * the main thread it clears the adapter and adds every record as a StreamItem. getItems is empty,
 * so the base class's first population finds nothing and shows the no-items message until the
 * fetch ends.
 */
package com.fenvaza.mallcomm.feed;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.n1.ConnectionFactory;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeedFragment extends ItemListFragment
{
    /**
     * Only the id is stored; the full category is looked up later through CategoryManager in
     * getScreenName.
     */
    public static MallcommFragment newInstance(Category category)
    {
        MallcommFragment fragment = new RssFeedFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("category_id", category.id);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_feed;
    }

    @Override
    public ArrayList<DBStream> getItems()
    {
        // Always empty: the feed's items arrive only through FetchFeedTask.
        return new ArrayList<>();
    }

    @Override
    public boolean usesCategoryArgs()
    {
        return true;
    }

    @Override
    public boolean sendsAnalytics()
    {
        return true;
    }

    @Override
    public boolean showsStars()
    {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        loadFeed();
    }

    public void loadFeed()
    {
        // On Honeycomb and later, execute runs tasks one at a time, so the thread-pool executor
        // lets this fetch run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new FetchFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new FetchFeedTask().execute();
    }

    @Override
    public void onLongRefresh()
    {
        loadFeed();
    }

    @Override
    public boolean canLongRefresh()
    {
        return true;
    }

    @Override
    public boolean canShortRefresh()
    {
        return false;
    }

    /**
     * The url parameters are unused; the address comes from category.url. If anything fails, the
     * generic catch makes the task return null, including when category is still null.
     */
    private class FetchFeedTask extends AsyncTask<String, Void, ArrayList<DBStream>>
    {

        @Override
        protected ArrayList<DBStream> doInBackground(String... urls)
        {
            Logger.debug("RSSFeedActivity", "GetRSSFeed");
            try
            {
                URL url = new URL(category.url);

                HttpURLConnection connection = (HttpURLConnection) ConnectionFactory.getInstance().openConnection(url);
                Logger.debug("RSSFeedActivity", "connection opened");

                // Reads time out after 10 s and connecting after 15 s. Both end up in the
                // IOException branch.
                connection.setReadTimeout(10000 /*milliseconds*/);
                connection.setConnectTimeout(15000 /*milliseconds*/);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                // Starts the query
                connection.connect();
                Logger.debug("RSSFeedActivity", "query started");

                InputStream inputStream = connection.getInputStream();
                Logger.debug("RSSFeedActivity", String.valueOf(inputStream != null));

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // A null encoding lets the parser detect the document's encoding itself.
                xpp.setInput(inputStream, null);

                int eventType = xpp.getEventType();
                DBStream item = null;
                int count = 0;

                ArrayList<DBStream> items = new ArrayList<>();
                // This placeholder with id category.id*1000 collects fields such as the channel
                // title that appear before the first item element. It is never added to the list.
                item = new DBStream();
                item.setId(category.id * 1000 + 0);
                String name = null;
                String text = null;

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = xpp.getName();
                            if (name.equalsIgnoreCase("item"))
                            {
                                item = new DBStream();
                                // Ids combine the category and the item's order, for example
                                // category 7 gives 7001, 7002 and so on.
                                item.setId(category.id * 1000 + ++count);
                            }
                            else if (name.equals("thumbnail"))
                            {
                                // Attributes are only available on the start tag.
                                String imageUrl = xpp.getAttributeValue(null, "url");
                                // With namespace awareness getName returns the local name, so a
                                // prefixed thumbnail tag also matches. Its url serves as both
                                // image and thumbnail.
                                item.setImage(imageUrl);
                                item.setThumbnail(imageUrl);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = xpp.getName();
                            if (name.equalsIgnoreCase("item"))
                            {
                                items.add(item);
                            }
                            else if (name.equals("title"))
                            {
                                // text holds the most recent TEXT event, so each closing title,
                                // description or pubDate tag takes whatever text came last before
                                // it.
                                item.setTitle(text);
                            }
                            else if (name.equals("link"))
                            {
                                // links are ignored
                            }
                            else if (name.equals("description"))
                            {
                                item.setContent(text);
                            }
                            else if (name.equals("pubDate"))
                            {
                                item.setSubtitle(text);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            text = xpp.getText();
                            break;
                    }
                    eventType = xpp.next();
                }
                inputStream.close();

                // Items without a thumbnail of their own fall back to the category icon, marked
                // with the "$icon$" prefix.
                String thumbnailUrl = "$icon$" + category.icon;
                for (DBStream dbs : items)
                {
                    if (!dbs.hasThumbnail()) dbs.setThumbnail(thumbnailUrl);
                }

                return items;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the main thread before the download starts; it shows the spinner and, if the
            // list is empty, the loading message.
            startRefreshing();
        }

        @Override
        protected void onPostExecute(ArrayList<DBStream> items)
        {
            // A null result (any failure) keeps the current list. A successful result replaces it,
            // and an empty feed leaves it empty, so stopRefreshing then shows no_items_found.
            if (items != null)
            {
                refreshAdapter();

                if (items.size() > 0)
                {
                    for (DBStream item : items)
                    {
                        StreamItem streamItem = new StreamItem(item, false, profileId, getScreenName(), true);
                        addItem(streamItem);
                    }
                }
            }
            stopRefreshing();
        }
    }
}
