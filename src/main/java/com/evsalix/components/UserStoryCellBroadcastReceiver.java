package com.evsalix.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsalix.R;

/**
 * Handles "uploadProgress" and "uploadCompleted" broadcasts. Action names are compared ignoring
 * case.
 */
public class UserStoryCellBroadcastReceiver extends BroadcastReceiver {
    public interface UserStoryCellBroadcastReceiverDelegate {
		/**
		 * Return the view where we must show the info we receive from intent.
		 * The view is a user story cell, obtained from the user story id
		 * 
		 * @param userStoryId
		 *            id of the user story
		 * @return a view to the cell of the userstory we must show update
		 */
		public abstract View getViewForUserStory(String userStoryId);

		/**
		 * Action that must be done when upload is completed
		 * 
		 * @param userStoryId
		 */
		public abstract void uploadCompletedForUserStory(String userStoryId);
	}

	private Activity mActivity = null;
	private UserStoryCellBroadcastReceiverDelegate mDelegate = null;

	public UserStoryCellBroadcastReceiver(Activity activity) {
		super();

		mActivity = activity;
	}

	public UserStoryCellBroadcastReceiver(Activity activity,
			UserStoryCellBroadcastReceiverDelegate delegate) {
		this(activity);

		mDelegate = delegate;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("uploadProgress")) {
			final String userStoryId = intent.getStringExtra("userStoryId");
			// Progress arrives as a string extra. A missing or non-numeric value makes
			// Integer.valueOf throw.
			final int progress = Integer.valueOf(intent.getStringExtra("progress"));
			View v = null;

			if (mDelegate != null) {
				v = mDelegate.getViewForUserStory(userStoryId);
			}
			
			if (mActivity != null) {
				final View view = v;
				
				// View changes are posted to the activity's UI thread. With no activity, progress
				// is not shown, and with no delegate or no cell for the id, the view is null and
				// nothing changes.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (view != null){
							TextView uploadProgress = (TextView) view
									.findViewById(R.id.upload_progress);
							Button uploadButton = (Button) view
									.findViewById(R.id.userstory_cell_button);
							// The upload button is hidden while the percentage text takes its
							// place.
							uploadButton
									.setVisibility(View.INVISIBLE);
			
							uploadProgress.setVisibility(View.VISIBLE);
							uploadProgress.setText(progress + "%");
							uploadProgress.invalidate();
							view.invalidate();
						}
					}
				});
			}

		} else if (intent.getAction().equalsIgnoreCase("uploadCompleted")) {
			final String userStoryId = intent.getStringExtra("userStoryId");

			// Without a delegate the completion broadcast has no effect.
			if (mDelegate != null)
				mDelegate.uploadCompletedForUserStory(userStoryId);
		}

	}

	/**
	 * Set a new delegate for the UserStoryCellBroadcastReceiver
	 * 
	 * @param delegate
	 */
	public void setDelegate(UserStoryCellBroadcastReceiverDelegate delegate) {
		mDelegate = delegate;
	}
}
