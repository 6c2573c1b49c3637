/*
 * Binds activity stream entries to list rows. Each row shows the first actor's picture and text,
 * then shows at most one of three sections, chosen by additionalType: loved story covers, one
 * story cover, or followed users' pictures. Image views carry their User or UserStory as the view
 * tag. The click listeners attached at inflation read that tag and pass it to the adapter
 * listener.
 */
package com.evsalix.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.ActivityStream;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.petebevin.markdown.MarkdownProcessor;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityStreamAdapter extends BaseAdapter {

	private final Context context;

	/**
	 * Starts as an empty list, so the adapter reports zero rows before setEntries.
	 */
	private List<ActivityStream> entries = Collections.emptyList();

	public ActivityStreamAdapter(Context ctx) {
		context = ctx;
	}

	public List<ActivityStream> getEntries() {
		return entries;
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged; the caller must do that
	 * for the list to refresh.
	 */
	public void setEntries(List<ActivityStream> entries) {
		this.entries = entries;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public ActivityStream getItem(int pos) {
		return entries.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids are not stable across changes to the entries.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View view = convertView;

		ActivityStream as = getItem(pos);

		// Click listeners are attached once per inflated row. They read the item from the view
		// tag, which each getView rebinds, so recycled rows report the current entry. A slot that
		// was never filled has no tag, and its clicks are dropped.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_activity_stream, null);

			TextView asText = (TextView) view.findViewById(R.id.as_user_text);
			asText.setMovementMethod(LinkMovementMethod.getInstance());

			asText.setLinksClickable(true);
			asText.setFocusable(true);
			asText.setClickable(true);
			asText.setLongClickable(true);

			ArrayList<View> userViews = new ArrayList<View>();
			userViews.add(view.findViewById(R.id.as_user_profile_pic));
			// The profile picture and the four follow pictures share one user click handler; the
			// follow view ids are looked up by name.
			for (int i = 1; i <= 4; ++i) {
				userViews.add(view.findViewById(idFromString("as_user_follow_pic_" + i)));
			}
			for (View userView : userViews) {
				userView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null && v.getTag() != null) {
							mListener.clickOnUser((User) v.getTag());
						}
					}
				});
			}

			ArrayList<View> coverViews = new ArrayList<View>();
			coverViews.add(view.findViewById(R.id.as_user_story_cover));
			for (int i = 1; i <= 2; ++i) {
				coverViews.add(view.findViewById(idFromString("as_user_story_loved_pic_" + i)));
			}
			for (View coverView : coverViews) {
				coverView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null && v.getTag() != null) {
							mListener.clickOnCover((UserStory) v.getTag());
						}
					}
				});
			}
		}

		ImageView profile = (ImageView) view.findViewById(R.id.as_user_profile_pic);

		TextView asText = (TextView) view.findViewById(R.id.as_user_text);

		LinearLayout asUserStoryWrapper = (LinearLayout) view.findViewById(R.id.as_user_story);
		LinearLayout asUsersWrapper = (LinearLayout) view.findViewById(R.id.as_users_follow);
		LinearLayout asUserStoriesWrapper = (LinearLayout) view.findViewById(R.id.as_user_stories_loved);

		// All three sections are hidden first, so a recycled row never shows a section left from
		// an entry of another type.
		asUserStoryWrapper.setVisibility(View.GONE);
		asUsersWrapper.setVisibility(View.GONE);
		asUserStoriesWrapper.setVisibility(View.GONE);

		// setting profile picture
		if (Utils.isValidString(as.getActors().get(0).picture)) {
			Picasso.with(context).load(as.getActors().get(0).picture).placeholder(R.drawable.profile_placeholder).fit().centerCrop().into(profile);
		} else {
			profile.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder));
		}
		profile.setTag(as.getActors().get(0));

		// setting text
		MarkdownProcessor mProcessor = new MarkdownProcessor();
		// Markdown is rendered to HTML only when the text contains the urlprefix string followed
		// by a colon; otherwise the row shows just the first actor's name, or an empty string when
		// the name is null.
		if (as.getText() != null && as.getText().indexOf(context.getString(R.string.urlprefix) + ":") >= 0) {
			asText.setText(Html.fromHtml(mProcessor.markdown(as.getText())));
		} else {
			asText.setText(as.getActors().get(0).name != null ? as.getActors().get(0).name : "");
		}

		// getAdditionalType() must be non-null, because equals is called on it; unknown types
		// leave every section hidden.
		if (as.getAdditionalType().equals("love")) {
			asUserStoriesWrapper.setVisibility(View.VISIBLE);

			// Only the first two loved stories are shown, matching the two loved_pic views. With 5
			// stories, pics 1 and 2 get stories 0 and 1; a pic with no story is cleared, tag and
			// image, so a recycled view does not keep a previous entry's.
			for (int i = 0; i < 2; ++i) {
				UserStory us = i < as.getContent().getUserStories().size() ? as.getContent().getUserStories().get(i) : null;
				ImageView usCover = (ImageView) asUserStoriesWrapper.findViewById(idFromString("as_user_story_loved_pic_" + (i + 1)));
				usCover.setTag(us);
				if (us != null && Utils.isValidString(us.getPictureMedium())) {
					Picasso.with(context).load(us.getPictureMedium()).placeholder(R.drawable.story_placeholder).fit().into(usCover);
				} else {
					usCover.setImageDrawable(null);
				}
			}
		} else if (as.getAdditionalType().equals("action")) {
			asUserStoryWrapper.setVisibility(View.VISIBLE);
			// An "action" entry shows only its first user story, using the large picture, and
			// assumes the list is not empty.
			UserStory us = as.getContent().getUserStories().get(0);

			ImageView cover = (ImageView) asUserStoryWrapper.findViewById(R.id.as_user_story_cover);
			cover.setTag(us);
			if (Utils.isValidString(us.getPictureLarge())) {
				Picasso.with(context).load(us.getPictureLarge()).placeholder(R.drawable.story_placeholder).fit().into(cover);
			} else {
				cover.setImageDrawable(null);
			}
		} else if (as.getAdditionalType().equals("signup")) {
		} else if (as.getAdditionalType().equals("subscription")) {
			// A "signup" entry falls through to here with no section shown, leaving only the
			// profile picture and the text.
			asUsersWrapper.setVisibility(View.VISIBLE);

			// Up to four followed users are shown, with index i going to as_user_follow_pic_(i+1);
			// a pic with no user is cleared, as the loved pics are.
			for (int i = 0; i < 4; ++i) {
				User u = i < as.getContent().getActors().size() ? as.getContent().getActors().get(i) : null;
				ImageView userCover = (ImageView) asUsersWrapper.findViewById(idFromString("as_user_follow_pic_" + (i + 1)));
				userCover.setTag(u);
				if (u != null && Utils.isValidString(u.picture)) {
					Picasso.with(context).load(u.picture).placeholder(R.drawable.profile_placeholder).fit().centerCrop().into(userCover);
				} else {
					userCover.setImageDrawable(null);
				}
			}
		}

		return view;
	}

	public int idFromString(String resName) {
		// Resolves a view id from its resource name in the app package; getIdentifier returns 0
		// when no such id exists.
		return context.getResources().getIdentifier(resName, "id", context.getPackageName());
	}

	/**
	 * While this is null, the click handlers ignore every click.
	 */
	private ActivityStreamAdapterListener mListener = null;

	public void setListener(ActivityStreamAdapterListener listener) {
		mListener = listener;
	}

	public interface ActivityStreamAdapterListener {
		/**
		 * User Clicked
		 * 
		 * @param user
		 */
		void clickOnUser(User user);

		/**
		 * Cover Clicked
		 * 
		 * @param us
		 */
		void clickOnCover(UserStory us);
	}
}
