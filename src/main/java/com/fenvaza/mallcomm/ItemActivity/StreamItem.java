/*
 * Wraps one DBStream row with per-user state (read, favourite, age text and the resolved
 * StreamScl) and binds that state into list and detail views. refreshState reloads the read and
 * favourite flags from their stores, recomputes the age and looks up the StreamScl once.
 * toggleFavourite and markRead change the in-memory flag at once and store it on a new thread. The
 * bind, load and update methods read these fields, so refreshState should run before binding to
 * show current values. Being Parcelable lets the item ride in a fragment's argument bundle.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.DataBaseWithORM.DBStream;
import com.fenvaza.mallcomm.DataBaseWithORM.Favourite;
import com.fenvaza.mallcomm.DataBaseWithORM.Read;
import com.fenvaza.mallcomm.DataBaseWithORM.StreamScl;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.IconLoader;
import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.DocumentTask;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class StreamItem implements Parcelable {
    private DBStream stream;
    private boolean read;
    private boolean favourite;
    /**
     * Stored and parcelled, but isStreamPinned reads the stream's own pinned value instead.
     */
    private boolean pinned;
    /**
     * Starts empty. refreshAge and setAge replace it, and bindStrapline shows it.
     */
    private String age = "";

    /**
     * Filled lazily by refreshState when null. getBackgroundColor and
     * BaseItemFragment.downloadDocument both depend on it.
     */
    private StreamScl streamScl;
    /**
     * Paired with the stream id as the key for the favourite and read lookups and writes.
     */
    public int sourceId;
    public String label;
    public boolean highlighted;

    public StreamItem(DBStream stream, boolean pinned, int sourceId, String label, boolean highlighted) {
        this.stream = stream;
        this.pinned = pinned;
        this.sourceId = sourceId;
        this.label = label;
        this.highlighted = highlighted;
    }

    public void applyBackgroundColor(View view) {
        int backgroundColor = getBackgroundColor();
        // Every colour from getBackgroundColor has alpha 255, and those run from -0x1000000
        // (opaque black) up to -1 (white). So only a row colour of "0,0,0" equals the bound, and
        // it is shown as white.
        if (backgroundColor > -0x1000000) {
            view.setBackgroundColor(backgroundColor);
        } else {
            view.setBackgroundColor(0xFFFFFFFF);
        }
    }

    /**
     * hideImage clears the view by setting resource 0. Otherwise the app-wide thumbnail URL loads
     * over the default placeholder, or the default drawable is used alone when that URL is null or
     * empty.
     */
    public void loadThumbnail(ImageView imageView, boolean hideImage) {
        if (hideImage) {
            imageView.setImageResource(0);
        } else {
            String thumbnailUrl = AppHelper.getThumbnailUrl();
            if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                ImageLoader.ImageRequest request = ImageLoader.getInstance().load(thumbnailUrl);
                request.placeholder(R.drawable.default_article_thumbnail);
                request.into(imageView);
            } else {
                ImageLoader.ImageRequest request = ImageLoader.getInstance().loadResource(R.drawable.default_article_thumbnail);
                request.into(imageView);
            }
        }
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * Chooses the icon source in this order. An image ending in "pdf" (case-insensitive, no dot
     * needed) gets the PDF icon, and any other image uses the stream thumbnail. Without an image,
     * a thumbnail starting "$icon$" is an icon code, and any other thumbnail is loaded as a URL.
     * With neither, the default thumbnail is used. Any exception also falls back to the default
     * thumbnail.
     */
    public void loadIcon(View view, boolean hideImage) {
        ImageView imageView = view.findViewById(R.id.icon);

        try {

            String image = stream.getImage();
            boolean hasImage = (image != null && image.length() > 0);

            String thumbnailUrl = null;

            if (hasImage) {
                boolean isPdf = image.toLowerCase().endsWith("pdf");

                if (isPdf) {
                    ImageLoader.ImageRequest request = ImageLoader.getInstance().loadResource(R.drawable.pdf_icon);
                    request.into(imageView);
                } else {
                    thumbnailUrl = stream.getThumbnail();
                    loadIconUrl(imageView, hideImage, thumbnailUrl);
                }
            } else if (stream.hasThumbnail()) {
                thumbnailUrl = stream.getThumbnail();

                if (thumbnailUrl.startsWith("$icon$")) {
                    // substring(6) drops the six-character "$icon$" prefix, so "$icon$abc" gives
                    // the code "abc", which is turned into a URL and drawn tinted black.
                    String code = thumbnailUrl.substring(6);
                    String url = AppHelper.toImageUrl(code);
                    IconLoader.load(url, imageView, Color.BLACK);
                } else {
                    loadIconUrl(imageView, hideImage, thumbnailUrl);
                }
            } else {
                loadThumbnail(imageView, hideImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadThumbnail(imageView, hideImage);
        }
    }

    public void loadIconUrl(ImageView imageView, boolean hideImage, String thumbnailUrl) {
        // With a non-empty URL, hideImage only decides whether the app-wide thumbnail URL is given
        // as a fallback. A null or empty URL goes to loadThumbnail, which clears the view when
        // hideImage is set.
        if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
            if (hideImage) {
                ImageLoader.ImageRequest request = ImageLoader.getInstance().load(thumbnailUrl);
                request.into(imageView);
            } else {
                ImageLoader.ImageRequest request = ImageLoader.getInstance().load(thumbnailUrl);
                request.fallback(AppHelper.getThumbnailUrl());
                request.into(imageView);
            }
        } else {
            loadThumbnail(imageView, hideImage);
        }
    }

    public void showPinIcon(View view, boolean showPin) {
        ImageView imageView = view.findViewById(R.id.pin_view);
        if (imageView != null) {
            if (showPin) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.mipmap.pinned_icon);
                imageView.setRotation(30);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * The position is stored as the star's tag. A click flips the favourite, redraws the star and
     * posts an ItemStateUpdater carrying this item on the default EventBus. updateStar also runs
     * when the view is missing, because it checks for null itself.
     */
    public void bindStar(View view, final int position, final boolean showStar) {
        ImageView imageView = view.findViewById(R.id.star);
        if (imageView != null) {
            imageView.setTag(position);
            imageView.setOnClickListener(view1 -> {
                onStarClicked(view1, showStar);
                EventBus eventBus = EventBus.getDefault();
                ItemStateUpdater itemStateUpdater = new ItemStateUpdater();
                itemStateUpdater.addFavourite(this);
                eventBus.post(itemStateUpdater);
            });
        }
        updateStar(imageView, showStar);
    }

    private void applyStarDrawable(ImageView imageView, int drawableId) {
        Context context = imageView.getContext();
        Resources resources = context.getResources();
        Drawable drawable = tintDrawable(resources, drawableId, R.color.favouritesStarColor);
        imageView.setImageDrawable(drawable);
    }

    private void setFabStar(FloatingActionButton fabImageView, int drawableId) {
        log("Item", "set star for floating button");
        fabImageView.setImageResource(drawableId);
    }

    private Drawable tintDrawable(Resources resources, int drawableId, int colorId) {
        try {
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // views that use the same resource. Any failure is printed and gives null, which
            // leaves the star view empty.
            Drawable drawable = resources.getDrawable(drawableId);
            drawable.mutate();
            drawable.setColorFilter(resources.getColor(colorId),
                    PorterDuff.Mode.SRC_ATOP);
            return drawable;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }


    public void updateStar(ImageView imageView, boolean showStar) {
        if (imageView != null) {
            if (showStar) {
                imageView.setVisibility(View.VISIBLE);
                log("Item", "setStar for streamid: " + this.stream.getId() + " to: " + this.favourite);
                if (this.favourite) {
                    log("Item", "full star");
                    applyStarDrawable(imageView, R.drawable.star_full);
                } else {
                    log("Item", "empty star");
                    applyStarDrawable(imageView, R.drawable.star);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless showFavourites is true.
     */
    public void updateFabStar(FloatingActionButton fabImageView, boolean favouriteTag, boolean showFavourites) {
        if (fabImageView != null) {
            if (showFavourites) {
                log("Item", "setStar for streamid: " + this.stream.getId() + " to: " + this.favourite);
                // The tag takes the caller's value, while the icon follows the favourite field
                // and, unlike the list star, is not tinted.
                fabImageView.setTag(favouriteTag);
                if (this.favourite) {
                    log("Item", "full");
                    setFabStar(fabImageView, R.drawable.star_full);
                } else {
                    log("Item", "empty");
                    setFabStar(fabImageView, R.drawable.star);
                }
            }
        } else {
            log("DATABASE_ITEM", "nothing to change");
        }
    }

    /**
     * When both age and subtitle are non-empty they are joined with " - ", so "2 hours ago" and
     * "Sale" give "2 hours ago - Sale". Either one alone is shown as it is. With neither, the view
     * becomes INVISIBLE, keeping its space, and its earlier text is left in place.
     */
    public void bindStrapline(View view) {
        TextView strapline = view.findViewById(R.id.strapline);
        String subtitle = stream.getSubtitle();

        String subtitleToDisplay = "";

        if (age != null && !age.contentEquals("")) {
            subtitleToDisplay = age;
        }
        if (age != null && !age.contentEquals("") && subtitle != null && !subtitle.contentEquals("")) {
            subtitleToDisplay += " - ";
        }

        if (subtitle != null && !subtitle.contentEquals("")) {
            subtitleToDisplay += subtitle;
        }

        if (subtitleToDisplay.contentEquals("")) {
            strapline.setVisibility(View.INVISIBLE);
        } else {
            strapline.setText(subtitleToDisplay);
            strapline.setVisibility(View.VISIBLE);
        }
    }

    public void setStreamScl(StreamScl streamScl) {
        this.streamScl = streamScl;
    }

    public void bindLabel(View view) {
        TextView label = view.findViewById(R.id.label);
        applyLabelStyle(label);
        label.setText(stream.getTitle());
    }

    public void applyLabelStyle(TextView textView) {
        // Unread items get a bold label.
        if (!read) {
            textView.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    // Logging is disabled in this build
    public static void log(String tag, String message) {
    }

    public void shareDocument(BaseActivity activity) {
        if (DocumentTask.hasFileUrl(activity, stream.getFile())) {
            DocumentTask.shareDocument(activity, this);
        }
    }

    public boolean isSticky() {
        return stream.isActiveNow();
    }

    /**
     * Reloads the favourite and read flags, then applies a non-null showItemAge override to the
     * stream before the age is recomputed. If no streamScl is set, it looks one up by category,
     * local and role ids when categoryId is 0 or more, or otherwise takes the first for the
     * stream. An existing streamScl is never looked up again, so a later call with another
     * category keeps the first.
     */
    public void refreshState(Context context, Boolean showItemAgeForCategory, int categoryId, int localId, int roleId, boolean shouldRetainFavouriteOrder) {
        refreshFavourite();
        refreshRead();

        if (showItemAgeForCategory != null) {
            log("Item", "showItemAgeForCategory: " + showItemAgeForCategory);
            stream.setShowItemAge(showItemAgeForCategory);
        }
        refreshAge();
        if (age != null) {
            log("Item", "id: " + stream.getId() + " age: " + age);
        }

        if (streamScl == null) {
            if (categoryId > -1) {
                streamScl = StreamScl.findByCategory(context, categoryId,
                        localId, roleId, stream.getId());
            } else {
                streamScl = StreamScl.findFirstForStream(context, stream.getId());
            }
        }
        log("Item", "streamScl is null: " + (streamScl == null));
    }

    public void toggleFavourite(final Context context) {
        // MainActivity is notified before the flag changes. XOR with 1 turns 0 into 1 and 1 into
        // 0, and the field is set at once so the star can redraw before the background write
        // finishes.
        MainActivity.getInstance().onFavouritesChanged();
        final int streamId = stream.getId();
        final int next = (this.favourite ? 1 : 0) ^ 1;
        this.favourite = next == 1;

        new Thread() {
            @Override
            public void run() {
                log("Item", "for item: " + stream.getId() + " update favourites to: " + next);
                // The writes take turns, and each stores the flag as it is by then, so the last
                // write leaves the value shown.
                synchronized (StreamItem.this) {
                    Favourite.createOrUpdate(context, new Favourite(sourceId, streamId, favourite ? 1 : 0, 0));
                }
            }
        }.start();
    }

    /**
     * Only a changed flag is stored, on its own thread, and returns true. Marking an item that is
     * already read as read returns false and writes nothing.
     */
    public boolean markRead(final Context context, final boolean read) {
        final int streamId = stream.getId();
        if (this.read != read) {
            this.read = read;

            new Thread() {
                @Override
                public void run() {
                    log("Item", "for item: " + stream.getId() + " update read to: " + (read ? 1 : 0));
                    Read.addOrUpdate(context, new Read(streamId, read ? 1 : 0, sourceId));
                }
            }.start();

            return true;
        }
        return false;
    }

    public String getAge() {
        return age;
    }

    /**
     * Uses the publish time when positive. Otherwise it takes the start time when positive, or
     * else the later of the created and modified times. The result is that value divided by 1000
     * with the remainder dropped, so 1500999 gives 1500. Callers treat 0 or less as having no age.
     */
    public long getAgeInSeconds() {
        long publishTime = stream.getPublishTime();

        long timestamp;
        if (publishTime <= 0) {
            long startTime = stream.getStartTime();
            long createdTime = stream.getCreatedTime();
            long modifiedTime = stream.getModifiedTime();
            timestamp = startTime > 0 ? startTime : createdTime > modifiedTime ? createdTime : modifiedTime;
            log("getAgeInSeconds", stream.getTitle() + " s " + startTime);
            log("getAgeInSeconds", stream.getTitle() + " c " + createdTime);
            log("getAgeInSeconds", stream.getTitle() + " m " + modifiedTime);
        } else {
            timestamp = publishTime;
        }

        log("getAgeInSeconds", stream.getTitle() + " p " + publishTime);
        log("getAgeInSeconds", stream.getTitle() + " a " + timestamp);

        return timestamp / 1000;
    }

    public void openDocument(BaseActivity activity) {
        if (DocumentTask.hasFileUrl(activity, stream.getFile())) {
            DocumentTask.openDocument(activity, this);
        }
    }

    public File getLocalFile(Context context) {
        // Null when the stream has no file path. Otherwise DocumentTask maps the path to a File
        // that may not exist yet, which is why DocumentItemFragment2 checks exists().
        String path = stream.getFile();

        if (path != null) {
            return DocumentTask.getDocumentFile(context, path);
        }

        return null;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public String getLabel() {
        return label;
    }

    public int getStreamId() {
        return stream != null ? stream.getId() : 0;
    }

    /**
     * Alpha is fixed at 255 and each channel keeps only its low 8 bits. So makeColor(255, 200,
     * 200) is 0xFFFFC8C8, and a red of 300 keeps 300 & 0xFF = 44.
     */
    private static int makeColor(int red, int green, int blue) {
        int alpha = 255;
        return (alpha << 24) | (red << 16 & 0x00FF0000) | (green << 8 & 0x0000FF00) | (blue & 0x000000FF);
    }

    public boolean isStreamPinned() {
        return stream != null ? stream.getPinned() == 1 : false;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * A row colour "r,g,b" needs at least three parts, and extra parts are ignored. Spaces around
     * a part are ignored, and a part that is not a number leaves the row white. Importance > 0 then
     * overrides it, or calendar-list tags do.
     */
    public int getBackgroundColor() {
        // Opaque white, returned when there is no stream, no row colour and no override.
        int color = 0xFFFFFFFF;

        if (getStream() != null && getStream().getRowColour() != null) {
            String rowColour = getStream().getRowColour();
            String[] rgb = rowColour != null ? rowColour.split(",") : null;
            if (rgb != null && rgb.length > 2) {
                try {
                    color = makeColor(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
                } catch (NumberFormatException e) {
                    // A part that is not a number leaves the row white.
                }
            }
        }

        if (getStream() != null) {

            if (getStream().getImportant() > 0) {
                color = makeColor(255, 200, 200);
            } else {
                String tags = stream.getTags();
                if (tags != null) {

                    StreamScl streamScl = getStreamScl();

                    // Tag words are matched as lower-case substrings in the order city, centre,
                    // retailer, so tags that hold both "city" and "centre" get the city colour.
                    // Other tags, or any other category type, keep the row colour.
                    if (streamScl != null && "segue_calendar_list".equals(streamScl.getCategoryType())) {
                        if (tags.toLowerCase().contains("city")) {
                            color = makeColor(44, 90, 240);
                        } else if (tags.toLowerCase().contains("centre")) {
                            color = makeColor(238, 34, 54);
                        } else if (tags.toLowerCase().contains("retailer")) {
                            color = makeColor(213, 131, 10);
                        }
                    }
                }
            }
        }
        return color;
    }

    public DBStream getStream() {
        return stream;
    }

    public StreamScl getStreamScl() {
        return this.streamScl;
    }

    public boolean hasDocument() {
        // The file counts as a document when DocumentTask treats it as supported media or a PDF.
        // hasFile below instead asks for image media.
        String file = stream.getFile();
        return file != null && !file.isEmpty() &&
                (DocumentTask.isSupportedMedia(file) || DocumentTask.isPdfUrl(file));
    }

    protected boolean hasFile() {
        String image = stream.getFile();
        return image != null && !image.isEmpty() && DocumentTask.isImageMedia(image);
    }

    /**
     * The view must be the star ImageView. The favourite flips before the redraw, so the star
     * shows the new state.
     */
    public void onStarClicked(View view, boolean showStar) {
        ImageView imageView = (ImageView) view;

        toggleFavourite(view.getContext());

        updateStar(imageView, showStar);
    }

    /**
     * Returns true only when a stored record exists and differs from the field. Without a record
     * the field keeps its value, and refreshRead follows the same rule for the read flag.
     */
    public boolean refreshFavourite() {
        Favourite favourite = Favourite.findFavourite(stream.getId(), sourceId);

        if (favourite != null && favourite.isFavourite() != this.favourite) {
            this.favourite = favourite.isFavourite();
            return true;
        }
        return false;
    }

    public boolean refreshRead() {
        Read read = Read.findByStreamAndProfile(stream.getId(), sourceId);
        if (read != null) {
            log("READ", String.valueOf(read.isRead()));
            if (read.isRead() != this.read) {
                this.read = read.isRead();
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves age untouched when the stream hides it or the timestamp is not positive, so an
     * earlier value can remain.
     */
    public void refreshAge() {
        log("Item", "showItemAge: " + stream.isShowItemAge());
        if (stream.isShowItemAge()) {
            long ageInSeconds = getAgeInSeconds();
            if (ageInSeconds > 0) {
                AppHelper appHelper = new AppHelper(MallcommApplication.getAppContext());
                age = appHelper.timeAgo(ageInSeconds);
            }
        }
    }

    public void setAge(String ageText) {
        age = ageText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.stream, flags);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeString(this.age);
        dest.writeParcelable(this.streamScl, flags);
        dest.writeInt(this.sourceId);
        dest.writeString(this.label);
        dest.writeByte((byte) (highlighted ? 1 : 0));
    }

    protected StreamItem(Parcel in) {
        this.stream = in.readParcelable(DBStream.class.getClassLoader());
        this.read = in.readByte() != 0;
        this.favourite = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
        this.age = in.readString();
        this.streamScl = in.readParcelable(StreamScl.class.getClassLoader());
        this.sourceId = in.readInt();
        this.label = in.readString();
        this.highlighted = in.readByte() != 0;
    }

    /**
     * getParcelable in BaseItemFragment.onCreate rebuilds the item through this creator.
     */
    public static final Parcelable.Creator<StreamItem> CREATOR = new Parcelable.Creator<StreamItem>() {
        @Override
        public StreamItem createFromParcel(Parcel source) {
            return new StreamItem(source);
        }

        @Override
        public StreamItem[] newArray(int size) {
            return new StreamItem[size];
        }
    };


}
