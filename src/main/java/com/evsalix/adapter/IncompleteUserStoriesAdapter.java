/*
 * Lists UserStory entries in light-styled cells and provides the static updateViewLayout, which
 * both this adapter and ChannelsStoriesAdapter use to bind a user story cell. getView inflates a
 * cell and attaches its listeners only when no recycled view is given, then sends every bind
 * through updateViewLayout. That method stores the story in the tags of the cell, its action
 * button and its popup button, which is where the listeners find it. The button's label and
 * colours follow the story's state, and the style constant chooses light or dark colours.
 * setEntries does not trigger a redraw, so callers must call notifyDataSetChanged themselves.
 */
package com.evsalix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.UserStory;
import com.evsalix.rest.UploadService;
import com.evsalix.util.ButtonHighlighterOnTouchListener;

import java.util.Collections;
import java.util.List;

public class IncompleteUserStoriesAdapter extends BaseAdapter {

    /**
     * Style flags compared by updateViewLayout; any value other than the light flag gets the dark
     * colours.
     */
    public static int USERSTORY_CELL_DARK_STYLE = 0x01;
    public static int USERSTORY_CELL_LIGHT_STYLE = 0x02;

    private Context context = null;
    /**
     * Starts empty so getCount returns 0 before entries are supplied.
     */
    private List<UserStory> entries = Collections.emptyList();

    public IncompleteUserStoriesAdapter(Context context) {
        super();

        this.context = context;
    }

    public int getCount() {
        return entries.size();
    }

    public Object getItem(int pos) {
        return entries.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final UserStory userStory = (UserStory) getItem(position);

        // Only a null view leads to inflation: this list holds one cell kind, so any recycled view
        // already has the right layout and listeners.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.userstory_cell, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The tag is read at tap time; updateViewLayout refreshes it on each bind.
                        mListener.clickOnUserStoryCell((UserStory) v.getTag());
                    }
                }
            });

            final Button button = (Button) view.findViewById(R.id.userstory_cell_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.clickOnUserStoryCellButton((UserStory) button.getTag());
                    }
                }
            });

            button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));

            final ImageButton popupButton = (ImageButton)view.findViewById(R.id.popup_menu_button);
            popupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.clickOnPopupMenuButton((UserStory)view.getTag(), view);
                    }
                }
            });

            popupButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(popupButton));
        }

        // Light style is used for this standalone list.
        return updateViewLayout(context, view, userStory, USERSTORY_CELL_LIGHT_STYLE);
    }

    /**
     * The view must come from the userstory_cell layout, since each child is looked up by id, and
     * the story's title must not be null.
     */
    public static View updateViewLayout(Context context, View view, UserStory userStory,
                                        int userstoryCellStyle) {

        // Tagging the cell, button and popup button with the story is what lets listeners created
        // once at inflation report the right story.
        view.setTag(userStory);

        RelativeLayout cellLayout = (RelativeLayout) view.findViewById(R.id.userstory_cell_layout);
        TextView uploadProgress = (TextView) view.findViewById(R.id.upload_progress);
        TextView storyTitle = (TextView) view.findViewById(R.id.userStory_cell_story_title);
        ImageButton popupButton = (ImageButton)view.findViewById(R.id.popup_menu_button);

        Button button = (Button) view.findViewById(R.id.userstory_cell_button);
        button.setTag(userStory);

        popupButton.setTag(userStory);

        storyTitle.setText(userStory.getTitle().toUpperCase());

        // The first match wins, so a story ready to upload is tested before plain recording. For
        // example, with 3 scenes, 3 confirmed takes give the upload label and 2 give the complete
        // label. If no branch matches, the button and progress text keep whatever a recycled cell
        // held.
        if (userStory.isRecording()
                && (userStory.getConfirmedTakes().size() == userStory.getScenesCount())) {
            button.setText(context.getString(R.string.stories_incomplete_userStory_toUpload_button)
                    .toUpperCase());
            button.setBackgroundColor(0xff0099ff);
            button.setTextColor(0xffffffff);
            button.setVisibility(View.VISIBLE);
            uploadProgress.setVisibility(View.INVISIBLE);
        } else if (userStory.isRecording()) {
            button.setText(context.getString(R.string.stories_incomplete_userStory_complete_button)
                    .toUpperCase());
            button.setBackgroundColor(0xfffd9a08);
            button.setTextColor(0xffffffff);
            button.setVisibility(View.VISIBLE);
            uploadProgress.setVisibility(View.INVISIBLE);
        } else if (userStory.isToUpload()) {
            // A queued story's button takes the style's own neutral colours rather than a fixed
            // accent.
            button.setText(context.getString(R.string.stories_incomplete_userStory_queued_button)
                    .toUpperCase());
            if (userstoryCellStyle == USERSTORY_CELL_LIGHT_STYLE) {
                button.setBackgroundColor(0xffe9e9e9);
                button.setTextColor(0xff333333);
            } else {
                button.setBackgroundColor(0xff292929);
                button.setTextColor(0xffffffff);
            }

            button.setVisibility(View.VISIBLE);
            uploadProgress.setVisibility(View.INVISIBLE);
        } else if (userStory.isUploading()) {
            UploadService.UploadProgress uProg = userStory.getUploadProgress();
            // A null progress gives the preparing label. Otherwise the percentage text replaces
            // the button, for example "42%" with the button hidden.
            if (uProg == null) {
                button.setText
                        (context.getString(R.string.stories_incomplete_userStory_preparing_button)
                                .toUpperCase());
                button.setVisibility(View.VISIBLE);
                uploadProgress.setVisibility(View.INVISIBLE);
            } else {
                uploadProgress.setText(uProg.getCompletionPercentage() + "%");
                button.setVisibility(View.INVISIBLE);
                uploadProgress.setVisibility(View.VISIBLE);
            }
            if (userstoryCellStyle == USERSTORY_CELL_LIGHT_STYLE) {
                button.setBackgroundColor(0xffe9e9e9);
                button.setTextColor(0xff333333);
            } else {
                button.setBackgroundColor(0xff292929);
                button.setTextColor(0xffffffff);
            }
        }

        // Cell, title and progress colours follow the style. In the light style the popup dots are
        // white only while recording and grey otherwise; in the dark style they are always white.
        if (userstoryCellStyle == USERSTORY_CELL_LIGHT_STYLE) {
            cellLayout.setBackgroundColor(0xffe9e9e9);
            uploadProgress.setTextColor(0xff333333);
            storyTitle.setTextColor(0xff333333);
            if (userStory.isRecording()) {
                popupButton.setBackgroundResource(R.drawable.actionbar_overflow_dots_white);
            } else {
                popupButton.setBackgroundResource(R.drawable.actionbar_overflow_dots_grey);
            }
        } else {
            cellLayout.setBackgroundColor(0xff292929);
            uploadProgress.setTextColor(0xffffffff);
            storyTitle.setTextColor(0xffffffff);
            popupButton.setBackgroundResource(R.drawable.actionbar_overflow_dots_white);
        }

        return view;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<UserStory> getEntries() {
        return entries;
    }

    public void setEntries(List<UserStory> entries) {
        // Does not call notifyDataSetChanged; the caller must do that for the list to redraw.
        this.entries = entries;
    }
    
    private IncompleteUserStoriesAdapterListener mListener;

    public IncompleteUserStoriesAdapterListener getListener() {
        return mListener;
    }

    public void setListener(IncompleteUserStoriesAdapterListener listener) {
        mListener = listener;
    }

    /**
     * The same callbacks that ChannelsStoriesAdapter declares for user story cells, with the popup
     * button passed as the anchor.
     */
    public interface IncompleteUserStoriesAdapterListener {
        void clickOnUserStoryCell(UserStory story);
        void clickOnUserStoryCellButton(UserStory story);
        void clickOnPopupMenuButton(UserStory story, View anchor);
    }

}
