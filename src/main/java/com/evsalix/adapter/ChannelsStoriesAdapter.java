/*
 * Feeds a list view with a mixed list of plain objects, choosing a cell kind from each entry's
 * runtime type: a String becomes a section header, a Story becomes a story cell, a UserStory is
 * drawn by IncompleteUserStoriesAdapter.updateViewLayout in its dark style, and a Channel becomes
 * a channel cell. getItemViewType and getView both branch on that type. getView reuses a recycled
 * view only if it contains a view id found in the wanted layout, and otherwise inflates a new one.
 * Button clicks go to the listener given to setListener. The handlers read the entry from a view
 * tag at click time, so a recycled cell reports what it currently shows. channelColor and listType
 * are read while channel cells are bound, so they take effect on the next redraw.
 */
package com.evsalix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.fragment.ChannelsStoriesFragment.ListType;
import com.evsalix.model.Channel;
import com.evsalix.model.Story;
import com.evsalix.model.UserStory;
import com.evsalix.util.BitmapHelper;
import com.evsalix.util.ButtonHighlighterOnTouchListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

public class ChannelsStoriesAdapter extends BaseAdapter {

    /**
     * Caches the child views of a story or channel cell, looked up once at inflation, and is
     * stored as that cell's tag. model holds the entry bound most recently, which lets click
     * listeners created once at inflation report the current story.
     */
    static class ViewModelHolder {
        View coverWrapper = null;
        ImageView coverImage = null;
        ImageView logoImage = null;
        ImageView overlayImage = null;
        TextView spareTextView1 = null;
        TextView spareTextView2 = null;
        ImageButton spareImageButton1 = null;
        ImageButton spareImageButton2 = null;
        ImageView spareImage = null;
        ImageButton playButton;
        ImageButton recButton;
        ImageView rankIcon;
        TextView storyTitle;
        Object model;
    }

    /**
     * Colour string given to Color.parseColor as the cover background of a channel that has no
     * header background. When it is null, such channels show the placeholder image instead.
     */
    private String channelColor;

    /**
     * Mixed list in which the class of each element picks its cell kind; it must not be null,
     * since getCount calls size on it.
     */
    private List<Object> entries;

    private final Context context;

    private ChannelsStoriesAdapterListener mListener = null;

    /**
     * ListTypeChannels hides the vignette overlay on channel cells, and any other value shows it.
     */
    private ListType listType = ListType.ListTypeChannels;

    /**
     * Callbacks for taps inside cells; every handler checks for a null listener first, so with no
     * listener set, taps are ignored.
     */
    public interface ChannelsStoriesAdapterListener {
        void clickOnPlayButton(View cellView, Story story);

        void clickOnRecButton(View cellView, Story story);

        void clickOnPopupMenuButton(UserStory story, View anchor);

        void clickOnUserStoryCell(UserStory story);

        void clickOnUserStoryCellButton(UserStory story);
    }

    public ChannelsStoriesAdapter(Context ctx) {
        this.context = ctx;

        // Starting from an empty list lets getCount work before the owner supplies entries.
        setEntries(Collections.emptyList());
    }

    public List<Object> getEntries() {
        return entries;
    }

    /**
     * Keeps the given list itself and asks the list view to redraw, so later changes made to that
     * same list show only after another notifyDataSetChanged.
     */
    public void setEntries(List<Object> entries) {
        this.entries = entries;
        this.notifyDataSetChanged();
    }

    public void setListener(ChannelsStoriesAdapterListener listener) {
        this.mListener = listener;
    }

    public int getCount() {
        final int count = entries.size();

        // Logs on every call, which the list view makes often.
        Log.d("STORIES ADAPTER", String.format("getCount -> %d", count));

        return count;
    }

    public Object getItem(int pos) {
        return entries.get(pos);
    }

    public long getItemId(int pos) {
        // The position serves as the id, so ids do not follow an entry once the list changes.
        return pos;
    }

    // The number of different row types we have (header, user story, story cell, channel)
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values returned by getItemViewType (0 to 3), because
        // the list view keeps one pool of recycled views per type.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Header maps to 0, UserStory to 1 and Channel to 3; anything else, Story included, maps
        // to 2.
        Object obj = getItem(position);
        if (obj instanceof String) {
            return 0;
        } else if (obj instanceof UserStory) {
            return 1;
        } else if (obj instanceof Channel) {
            return 3;
        }
        return 2;
    }

    public String getChannelColor() {
        return channelColor;
    }

    public void setChannelColor(String channelColor) {
        // Does not trigger a redraw; the colour applies to channel cells bound after this call.
        this.channelColor = channelColor;
    }

    public ListType getListType() {
        return listType;
    }

    public void setListType(ListType listType) {
        // Like the colour setter, this only affects cells bound later.
        this.listType = listType;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        Log.d("STORIES ADAPTER", String.format("getView-> %d", pos));

        View view = convertView;
        Object model = getItem(pos);

        // The instanceof tests run in this order, so an entry matching several of them is drawn by
        // the first branch it matches.
        if (model instanceof String) {
            // This is a section header model
            String headerTitle = (String) model;
            // A header view is recognised by its title id; a recycled view of any other layout is
            // discarded and a header is inflated.
            if (view == null || view.findViewById(R.id.stories_list_header_title) == null) {
                LayoutInflater inflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.stories_list_header, null);
            }

            TextView headerTextView = (TextView) view.findViewById(R.id.stories_list_header_title);
            // With a null title, a recycled header keeps the text it already had.
            if (headerTextView != null && headerTitle != null) {
                headerTextView.setText(headerTitle);
            }

        } else if (model instanceof Story) {
            // This is a story cell model
            Story story = (Story) model;
            ViewModelHolder holder;
            // Only story cells built below contain the rec button id, so the tag of such a view is
            // known to be a ViewModelHolder.
            if (view != null && view.findViewById(R.id.story_cell_rec_button) != null) {
                holder = (ViewModelHolder) view.getTag();

            } else {
                // storyView is final so the listeners can capture it; they read the story from its
                // tag when tapped, not when created.
                final View storyView;
                LayoutInflater inflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = storyView = inflater.inflate(R.layout.story_cell, null);

                holder = new ViewModelHolder();

                holder.coverImage = (ImageView) view.findViewById(R.id.story_cover);
                holder.logoImage = (ImageView) view.findViewById(R.id.story_cell_logo_imageview);
                holder.playButton = (ImageButton) view.findViewById(R.id.story_cell_play_button);
                holder.recButton = (ImageButton) view.findViewById(R.id.story_cell_rec_button);
                holder.overlayImage = (ImageView) view.findViewById(R.id.story_cell_tv_icon);
                holder.rankIcon = (ImageView) view.findViewById(R.id.story_cell_rank_icon);
                holder.storyTitle = (TextView) view.findViewById(R.id.story_cell_title_textview);

                ImageButton button = holder.playButton;
                ImageButton recButton = holder.recButton;

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            // Taking the model from the tag at click time makes a recycled cell
                            // report the story it shows now, not the one it was inflated for.
                            mListener.clickOnPlayButton(storyView,
                                    (Story) ((ViewModelHolder) storyView.getTag()).model);
                        }
                    }
                });
                recButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.clickOnRecButton(storyView,
                                    (Story) ((ViewModelHolder) storyView.getTag()).model);
                        }
                    }
                });
                // The rec button's touch listener never changes, so it is set once, whereas the
                // play button's depends on the story and is reset on every bind.
                recButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(recButton));

            }

            // The holder's model must be refreshed on each bind, because the click listeners rely
            // on it.
            holder.model = story;
            view.setTag(holder);

            ImageButton button = holder.playButton;
            // For a picture story the touch listener returns true for every event, which consumes
            // each touch so the play button's click listener never runs. Otherwise the highlighter
            // replaces any such listener left on a recycled cell.
            if (story.isPictureStory()) {
                button.setImageResource(R.drawable.player_pict);
                button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            } else {
                button.setImageResource(R.drawable.player_play);
                button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
            }

            ImageView imageView = holder.coverImage;
            // A cover URL loads asynchronously with the placeholder shown meanwhile; without one,
            // the placeholder is set directly.
            if (Utils.isValidString(story.getCover())) {
                ImageLoader.getInstance().displayImage(story.getCover(), imageView,
                        BitmapHelper.defaultDisplayImageOptions(R.drawable.channel_placeholder));
            } else {
                imageView.setImageResource(R.drawable.channel_placeholder);
            }

            imageView = holder.logoImage;
            if (Utils.isValidString(story.getPlayerLogo())) {
                ImageLoader.getInstance().displayImage(story.getPlayerLogo(), imageView,
                        BitmapHelper.defaultDisplayImageOptions());
            } else {
                // Clearing the logo stops a recycled cell from keeping the previous story's logo.
                imageView.setImageDrawable(null);
            }

            TextView textView = holder.storyTitle;
            textView.setText(story.getTitle());

            ImageButton storyRecButton = holder.recButton;
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // for expired recordings.
            storyRecButton.setVisibility(story.isRecordingExpired() ? View.INVISIBLE : View.VISIBLE);

            imageView = holder.overlayImage;
            if (imageView != null) {
                // The icon shows only when the stats counter is above zero; getStats must not
                // return null here.
                imageView.setVisibility(story.getStats().getIntv() > 0 ? View.VISIBLE : View.GONE);
            }

            imageView = holder.rankIcon;
            if (imageView != null) {
                // Ratings are matched without regard to case, so "Orange" selects rank2. An empty
                // or unknown rating hides the icon.
                if (!Utils.isValidString(story.getUserRating())) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);

                    if ("green".equalsIgnoreCase(story.getUserRating())) {
                        imageView.setImageResource(R.drawable.player_icon_rank1);
                    } else if ("orange".equalsIgnoreCase(story.getUserRating())) {
                        imageView.setImageResource(R.drawable.player_icon_rank2);
                    } else if ("red".equalsIgnoreCase(story.getUserRating())) {
                        imageView.setImageResource(R.drawable.player_icon_rank3);
                    } else if ("abuse".equalsIgnoreCase(story.getUserRating())) {
                        imageView.setImageResource(R.drawable.player_icon_rank4);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (model instanceof UserStory) {
            // This is a user story cell model
            UserStory us = (UserStory) model;
            // A user story cell is recognised by its button id; the listeners are attached only
            // when a new cell is inflated.
            if (view == null || view.findViewById(R.id.userstory_cell_button) == null) {
                LayoutInflater inflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.userstory_cell, null);
                // The cell's tag is set to the UserStory by updateViewLayout on every bind, so the
                // tap reports the current story.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.clickOnUserStoryCell((UserStory) view.getTag());
                        }
                    }
                });

                final Button button = (Button) view.findViewById(R.id.userstory_cell_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            // Reads the button's own tag, which updateViewLayout also sets to the
                            // story.
                            mListener.clickOnUserStoryCellButton((UserStory) button.getTag());
                        }
                    }
                });

                button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));

                final ImageButton popupButton = (ImageButton) view.findViewById(R.id.
                        popup_menu_button);
                popupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            // The popup button is both the source of the story, through its tag,
                            // and the anchor handed to the listener for the menu.
                            mListener.clickOnPopupMenuButton((UserStory) view.getTag(), view);
                        }
                    }
                });

                popupButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(popupButton));
            }

            // Binding is shared with IncompleteUserStoriesAdapter so both lists draw user stories
            // the same way, here with the dark colours.
            IncompleteUserStoriesAdapter.updateViewLayout(context, view, us,
                    IncompleteUserStoriesAdapter.USERSTORY_CELL_DARK_STYLE);
        } else if (model instanceof Channel) {
            ViewModelHolder holder;
            Channel channel = (Channel) model;

            // Channel cells are recognised by their logo id. Unlike story cells, no listeners are
            // attached.
            if ((view == null) || (view.findViewById(R.id.channel_cell_logo_imageview) == null)) {
                LayoutInflater inflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.channel_cell, null);

                holder = new ViewModelHolder();
                holder.coverImage = (ImageView) view.findViewById(R.id.channel_cover);
                holder.logoImage = (ImageView) view.findViewById(R.id.channel_cell_logo_imageview);
                holder.coverWrapper = view.findViewById(R.id.channel_cover_wrapper);
                holder.overlayImage = (ImageView) view.findViewById(R.id.vignette_view);
            } else {
                holder = (ViewModelHolder) view.getTag();
            }

            // Keeps the bound channel in the holder, and the holder is re-tagged on every bind,
            // for both new and recycled cells.
            holder.model = model;

            view.setTag(holder);

            ImageView coverImage = holder.coverImage;
            ImageView vignetteView = holder.overlayImage;
            // Overlay visibility follows listType, as read at bind time.
            if (listType == ListType.ListTypeChannels) {
                vignetteView.setVisibility(View.INVISIBLE);
            } else {
                vignetteView.setVisibility(View.VISIBLE);
            }
            View coverWrapper = holder.coverWrapper;
            // A recycled cell may still be loading the previous channel's header picture.
            ImageLoader.getInstance().cancelDisplayTask(coverImage);
            if (Utils.isValidString(channel.getHeaderBackground())) {
                // An opaque black backdrop sits behind the header picture while it loads.
                coverWrapper.setBackgroundColor(Color.parseColor("#FF000000"));
                ImageLoader.getInstance().displayImage(channel.getHeaderBackground(), coverImage,
                        BitmapHelper.defaultDisplayImageOptions(R.drawable.channel_placeholder));
            } else if (channelColor != null) {
                coverImage.setImageDrawable(null);
                // With no picture but a channel colour, the image is cleared so the wrapper's
                // colour shows. Color.parseColor throws IllegalArgumentException for a string it
                // cannot parse.
                coverWrapper.setBackgroundColor(Color.parseColor(channelColor));
            } else {
                coverImage.setImageResource(R.drawable.channel_placeholder);
            }

            ImageView imageView = holder.logoImage;
            if (Utils.isValidString(channel.getHeaderLogo())) {
                // The logo is decoded against high screen density, with a transparent one-pixel
                // image as placeholder.
                ImageLoader.getInstance().displayImage(channel.getHeaderLogo(), imageView,
                        BitmapHelper.defaultDisplayImageOptionsWithDensity
                                (R.drawable.transparent_1x1_image, DisplayMetrics.DENSITY_HIGH));
            } else {
                // Cancelling a load still under way and clearing the logo keep a recycled cell
                // from showing the previous channel's logo.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
                imageView.setImageDrawable(null);
            }
        }

        // A type not matched by any branch returns the recycled view unchanged, which may be null.
        return view;
    }
}
