/*
 * Shows one story's photo stream as a list. The list holds a story header, the user's pending
 * local user stories (uploads still running), then pages of photo user stories fetched 30 at a
 * time from the REST client. loadDataForRec rebuilds the shared entries list on the UI thread and
 * starts a background load of page 1. Later pages are requested when scrolling stops at the
 * bottom. Background and UI-thread methods both change entries, so the adapter is always handed a
 * copy. Love, unlove and piuuno taps change the model at once, then background calls confirm or
 * roll back. Navigation, action-bar visibility and orientation go to the host activity through
 * PhotoStreamFragmentCallbacks.
 */
package com.evsalix.fragment;

import android.support.v7.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsalix.EvsaLixTracker;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.adapter.IncompleteUserStoriesAdapter;
import com.evsalix.adapter.PhotoStreamAdapter;
import com.evsalix.components.UserStoryCellBroadcastReceiver;
import com.evsalix.model.Link;
import com.evsalix.model.PhotoStoryStats;
import com.evsalix.model.PhotoStreamResponse;
import com.evsalix.model.PhotoTake;
import com.evsalix.model.PhotoUserStory;
import com.evsalix.model.SessionManager;
import com.evsalix.model.Story;
import com.evsalix.model.StoryStats;
import com.evsalix.model.User;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy;
import com.evsalix.rest.UploadService_;
import com.evsalix.util.ButtonHighlighterOnTouchListener;
import com.evsalix.util.ListViewScrollTracker;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;

@EFragment(R.layout.fragment_photostream)
public class PhotoStreamFragment extends DSFragment
        implements AbsListView.OnScrollListener, UserStoryCellBroadcastReceiver.UserStoryCellBroadcastReceiverDelegate,
        PhotoStreamAdapter.PhotoStreamAdapterListener{

    public static final int TYPE_NEWS = 1;
    public static final int TYPE_FOLLOWING = 2;
    private int type = TYPE_NEWS;
    /**
     * Holds Story, UserStory and PhotoUserStory objects side by side. The Story header sits at
     * index 0 once the story is known, pending user stories come right after it, and page items
     * are appended at the end.
     */
    private List<Object> entries = new  ArrayList<Object>();
    /**
     * Set in onAttach and cleared in onDetach. Background work can finish after the fragment is
     * detached, so every use checks for null.
     */
    PhotoStreamFragmentCallbacks mCallbacks = null;
    /**
     * The first piuuno tap shows an explanatory alert instead of the in-cell popup. This is a
     * plain field, so a recreated fragment shows the alert again.
     */
    private boolean firstPiuuno = true;
    /**
     * Cleared by SessionStatusCallback on its first state change, so later love taps skip the
     * Facebook publish request.
     */
    private boolean askFbPublishRequest = true;
    /**
     * Set when a picture is opened, so the onResume that follows on return skips the reload and
     * keeps the scroll position. onResume clears it again.
     */
    private boolean isShowingPhoto;
    @InstanceState Story story;
    @InstanceState String storyId;
    @InstanceState boolean autoPlay;
    /**
     * When true, the first load opens the recorder scenes instead of showing the list.
     * loadStoryForRec resets it, so later reloads never reopen the recorder.
     */
    @InstanceState boolean startRecorder;
    /**
     * The user story to resume recording. getUserStory reuses it only while that local user story
     * still exists and is recording.
     */
    @InstanceState String userStoryId;
    @InstanceState protected String popupUserStoryId; //user story id selected to show te popup menu

    @ViewById(R.id.photostream_list) ListView listView;
    @ViewById(R.id.empty) TextView emptyView;
    @ViewById(R.id.activities_loading) ProgressBar loadingView;
    @ViewById(R.id.rec_button) ImageButton recButton;
    @Bean SessionManager sessionManager;

    @Bean RestClientProxy restClientProxy;
    /**
     * Built in onActivityCreated once listView is bound. onScroll uses it to turn successive
     * scroll callbacks into an offset.
     */
    ListViewScrollTracker mScrollTracker;
    /**
     * Paging state. Pages start at 1 and are requested 30 items at a time. Once an empty page
     * arrives, didReachEnd stops further requests until the stream is loaded again from page 1.
     */
    private int lastPageLoaded = 0;
    /**
     * Keeps a single page request in flight at a time. It is reset on both the success path and
     * the failure path, so a failed load can be retried by scrolling again.
     */
    private boolean loadingNewPage = false;
    private boolean didReachEnd = false;
    /**
     * True from onActivityCreated until the first page load ends or fails. While it is true,
     * onResume skips its own refresh, so creation does not start a second overlapping load.
     */
    private boolean isLoadingData = false;
    /**
     * When set, scrolling never shows or hides the action bar.
     */
    private boolean disableActionBarHiding;
    private float mActionBarHeight;
    float lastY;
    private PhotoStreamAdapter mPhotoStreamAdapter;
    private ActionBar mActionBar;
    /**
     * Created in onActivityCreated but registered only between onResume and onPause.
     */
    private UserStoryCellBroadcastReceiver broadcastReceiver;
    private IncompleteUserStoriesAdapter incompleteUserStoriesAdapter;

    ArrayList<String> selectedUserStories = new ArrayList<String>();

    /**
     * Views and beans are injected by this point. The tracker, adapter and receiver must exist
     * before the first load, because loadPhotoStream and onResume use them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mScrollTracker = new ListViewScrollTracker(listView);

        // Stays hidden until setUserInterfaceVisibility(View.VISIBLE) runs after a successful
        // load, so no half-built list is shown.
        listView.setVisibility(View.INVISIBLE);
        // The ListView shows this view by itself whenever the adapter is empty. showErrorMessage
        // puts the connection error text in it.
        TextView emptyText = (TextView)getActivity().findViewById(R.id.empty);
        listView.setEmptyView(emptyText);


        // calculate actionbar height
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        // Index 0 is the only attribute requested. The fallback of 0 applies when the theme does
        // not define actionBarSize.
        mActionBarHeight = styledAttributes.getDimension(0, 0);
        // The TypedArray must be recycled after reading.
        styledAttributes.recycle();

        // The host must be an ActionBarActivity, otherwise this cast throws.
        mActionBar = ((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar();

        // Scroll handling will never show the bar while hiding is disabled, so it is made visible
        // here once.
        if (disableActionBarHiding){
            mActionBar.show();
        }

        mPhotoStreamAdapter = new PhotoStreamAdapter(getActivity());
        mPhotoStreamAdapter.setListener(this);
        this.listView.setAdapter(mPhotoStreamAdapter);
        this.listView.setOnScrollListener(this);
        this.broadcastReceiver = new UserStoryCellBroadcastReceiver(getActivity(), this);


        if (mCallbacks != null) {
            mCallbacks.setOrientationPortrait();
        }

        // A tap on the record button always starts a fresh recording. Clearing userStoryId makes
        // getUserStory create a new user story instead of resuming one.
        recButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tracking failures, such as story still being null, are printed and swallowed, so
                // they never block opening the recorder.
                try {
                    EvsaLixTracker.getInstance().trackEvent(getActivity(), "player", "take-part",story.getVanity(),null);

                    EvsaLixTracker.getInstance().trackShinyStatEvent("Registra", story.getVanity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                userStoryId = null;
                //Show Rec activity
                showScenes(getUserStory());
            }
        });

        recButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(recButton));

        // Set before the load starts so that the onResume following creation does not start its
        // own refresh.
        isLoadingData = true;
        if(startRecorder){
            loadDataForRec(true);
        }
        else{

            loadDataForRec(false);
        }
    }



    /**
     * Both upload actions go to the same receiver, which calls back into
     * uploadCompletedForUserStory and getViewForUserStory. On a normal return, the pending cells
     * are rebuilt and the current entries are shown at once, then the story is fetched again.
     * Stream pages are not reloaded here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // request notifications about the upload.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("uploadProgress"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("uploadCompleted"));

        if (!isLoadingData && !isShowingPhoto) {
            showProgressDialog();

            //refresh pending takes (upload in progress)
            refreshUserStories();

            //refresh list view
            refreshListViewWithData(entries);

            //get new data
            loadStory();
        }

        // Cleared after the check so that only the first resume after viewing a photo is skipped.
        isShowingPhoto = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // LocalBroadcastManager.unregisterReceiver drops every filter registered for this
        // receiver, so one call undoes both registrations.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(broadcastReceiver);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the active Facebook session finish the publish-permission login started from
        // clickOnLoveStoryButton.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Background
    void loadStory(){
        loadStoryForRec(false);
    }

    /**
     * Fetches the story again by storyId and reports it to the host. With forRec it opens the
     * recorder scenes. Otherwise it pushes the current entries to the adapter and reveals the
     * list. On failure the error is handled and the dialog dismissed, and visibility is left
     * unchanged.
     */
    @Background
    void loadStoryForRec(boolean forRec) {
        try {
            showProgressDialog();
            startRecorder = false;
            story = restClientProxy.getClient().getStory(storyId);

            if (mCallbacks != null) {
                mCallbacks.storyLoaded(story);
            }

            if (forRec) {
                dismissProgressDialog();
                showScenes(getUserStory());
            } else {
                //refresh list view
                refreshListViewWithData(entries);

                setUserInterfaceVisibility(View.VISIBLE);
                dismissProgressDialog();
            }
        } catch (Exception e) {
            handleRestClientException(e);
            dismissProgressDialog();
        }
    }

    @UiThread
    void showScenes(String userStoryId) {
        if (mCallbacks != null) {
            mCallbacks.showScenes(story, userStoryId);
        }
    }

    /**
     * Reuses userStoryId only if it is non-empty, still found in local storage and still
     * recording. In any other case a new temporary user story is created and its id stored. The
     * result is null if creation failed, and showScenes then passes null on.
     */
    String getUserStory() {
        if (userStoryId != null && !userStoryId.equals("") &&
                UserStory.getUserStoryById(userStoryId) != null &&
                UserStory.getUserStoryById(userStoryId).isRecording()) {
            return userStoryId;
        } else {
            userStoryId = null;
            userStoryId = createUserStory();
            return userStoryId;
        }
    }

    /**
     * Creates the local record synchronously and returns its id at once. The cloud copy is posted
     * in the background, so the caller never waits on the network.
     */
    String createUserStory() {
        // Create a userstory in our local storage
        UserStory userStory = UserStory.createTemporaryUserStory(story);
        if (userStory == null) {
            return null;
        }

        // Create the userstory in the cloud
        userStoryToTheCloud(userStory);

        return userStory.userStoryId;
    }

    /**
     * Only a 200 response marks the user story "updated" and saves it. Other statuses leave its
     * network state as it was, and RestClientException is only printed.
     */
    @Background
    void userStoryToTheCloud(UserStory userStory) {
        try {
            ResponseEntity<HashMap> responseEntity =
                    restClientProxy.getClient().userStoryToTheCloud(userStory.toMap());

            if (responseEntity.getStatusCode().value() == 200) {
                // OK

                // Update the network state of the userstory
                userStory.setNetworkState("updated");
                userStory.save();
            }

        } catch (RestClientException e) {

            // The app should handle this as a usual error.
            System.out.println("Error while posting userStory: " + e.getStackTrace().toString());
        }
    }



    /**
     * Unlike refreshListViewWithData, this does not call notifyDataSetChanged itself. The adapter
     * gets its own copy, since a page load adds to entries off the UI thread.
     */
    @UiThread
    protected void refreshListView() {
        // Called from background methods after they change a PhotoUserStory, so the adapter sees
        // those changes through a fresh copy of entries.
        if (entries != null) {
            this.mPhotoStreamAdapter.setEntries(new ArrayList<Object>(entries));
        }
    }

    @UiThread
    protected void showLoadingView() {
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
    }

    @UiThread
    protected void hideLoadingView() {
        if (loadingView != null) loadingView.setVisibility(View.GONE);
    }


    public void setType(int type) {
        this.type = type;
    }

    /**
     * The host activity must implement PhotoStreamFragmentCallbacks. The cast failure is rethrown
     * with a message that names the requirement.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (PhotoStreamFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement PhotoStreamFragmentCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later background results see null and skip the host callbacks.
        mCallbacks = null;
    }


    void loadData() {
        loadDataForRec(false);
    }

    /**
     * Runs on the UI thread because it changes entries. It clears the list, puts pending user
     * stories back, then fetches page 1 in the background, paging from there afresh.
     */
    @UiThread
    void loadDataForRec(boolean rec) {
        entries.clear();
        didReachEnd = false;

        //get pending takes
        refreshUserStories();

        // Page 1 resets the paging, because lastPageLoaded is set from the page each load
        // receives.
        loadPhotoStream(1, rec);
    }

    /**
     * Removes every Story entry and inserts the current one at index 0, so the list has exactly
     * one header. It runs after each page, which moves the header back to the front. For example,
     * [us1, p1..p30] becomes [Story, us1, p1..p30]. If story is null, entries is left as is.
     */
    void setupStoryHeader() {
        // add the header with the story
        if (story != null) {
            // first delete any previously added story header
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i) instanceof Story) {
                    entries.remove(i);
                }
            }
            // insert the new story
            entries.add(0, story);
        }
    }

    /**
     * Used by scroll paging, which never opens the recorder.
     */
    void loadPhotoStream(int page){
        loadPhotoStream(page, false);
    }

    @UiThread
    public void showErrorMessage() {
        // Visible only while the list is empty, because emptyView serves as the ListView's empty
        // view.
        emptyView.setText(getString(R.string.connection_error));
    }

    /**
     * Runs in the background and asks for 30 items of the given page. If the request throws, both
     * loading flags are cleared and the method returns before entries is touched. A loaded page is
     * appended, the header rebuilt, and the result either shown or, with rec, used to open the
     * recorder.
     */
    @Background
    void loadPhotoStream(int page, boolean rec) {
        if (!loadingNewPage) {
            // Set before the request, so an idle-scroll event arriving during the request does not
            // queue the same page again.
            loadingNewPage = true;

            Log.i("STORIE", "LOADING STORIE PAGE: " + page);
            showProgressDialog();

            // Execute the request

            ResponseEntity<PhotoStreamResponse> response = null;
            try {
                response = restClientProxy.getClient().getPhotoStream(storyId,
                        30, page);
            } catch (Exception e) {
                handleRestClientException(e);
                showErrorMessage();
                dismissProgressDialog();
                loadingNewPage = false;
                isLoadingData = false;
                return;
            }
            // A successful response is expected to carry a body with a userStories container.
            PhotoStreamResponse photoStreamResponse = response.getBody();

            List<PhotoUserStory> listStories = photoStreamResponse.userStories.items;


            // Recorded even for an empty page. The next scroll would then ask for page + 1, but
            // didReachEnd blocks that request.
            lastPageLoaded = page;
            if (listStories == null || listStories.size() <= 0) {
                didReachEnd = true;
            }

            // add all user stories to the list
            if (listStories != null) {
                for (PhotoUserStory userStory : listStories) {
                    // Items that arrive without a user are linked to an entry of the response's
                    // users list whose userId matches case-insensitively. A matched user without
                    // an id gets its userId as id. Items with no match keep a null user.
                    if (userStory.user == null) {
                        for (User user : photoStreamResponse.users) {
                            if (user.userId.equalsIgnoreCase(userStory.user_id)) {
                                if (user.getId() == null) {
                                    user.setId(user.userId);
                                }
                                userStory.user = user;
                                break;
                            }
                        }
                    }
                    entries.add(userStory);
                }
            }

            // fetch the story if it has not been loaded yet
            if (this.story == null) {
                try {
                    this.story = restClientProxy.getClient().getStory(this.storyId);
                    if (mCallbacks != null) {
                        mCallbacks.storyLoaded(story);
                    }
                } catch (Exception e) {
                    handleRestClientException(e);
                }
            }

            if (this.story != null) {
                this.mPhotoStreamAdapter.setStory(story);
            }
            // setup story header
            setupStoryHeader();

            // Cleared before the UI update, so the scroll listener can request the next page as
            // soon as the list is shown.
            loadingNewPage = false;
            isLoadingData = false;

            if (rec) {
                // In the recorder path the list stays hidden, because setUserInterfaceVisibility
                // is not called.
                dismissProgressDialog();
                showScenes(getUserStory());
            } else {

                // An empty later page leaves the adapter untouched. The first page always hands it
                // the header and the pending user stories.
                if(page == 1 || listStories != null && listStories.size() > 0){
                    //refresh list view
                    refreshListViewWithData(entries);
                }
                setUserInterfaceVisibility(View.VISIBLE);
                dismissProgressDialog();
            }

            // Checks that the end was reached, that the last adapter row is visible, and that its
            // bottom fits inside the list's height.
            if (didReachEnd && listView.getChildCount() > 0 && listView.getLastVisiblePosition() == listView.getAdapter()
                    .getCount() - 1 && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()) {
                // when the stream is short, the full list doesnt scroll, so we never get the onScroll notification that we reach the top

                // show the actionbar
                if (mCallbacks != null && !disableActionBarHiding) {
                    mCallbacks.showActionBar();
                }
            }
        }
    }

    /**
     * Recording that has expired always hides the record button, whatever visibility is passed.
     * With no story yet, only the list visibility changes.
     */
    @UiThread
    public void setUserInterfaceVisibility(int visibility){
        if (story != null) {
            this.recButton.setVisibility(story.isRecordingExpired()?View.GONE:visibility);
        }
        this.listView.setVisibility(visibility);
    }

    /**
     * Builds a small popup with a delete button for the user story chosen in
     * clickOnPopupMenuButton. Any exception while building or showing it is printed, and no menu
     * appears.
     */
    private void showPopoupMenu(View view){

        try {

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.userstory_popoup_menu,null);

            final Button deleteButton = (Button)layout.findViewById(R.id.userstory_menu_delete_button);
            deleteButton.setText(getResources().getText(R.string.common_word_delete).toString().toUpperCase());

            //on touch menu button (change background color)
            deleteButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The touch listener only recolours the button: one colour on press, another
                    // on release, cancel, hover exit or scroll. Returning false lets the click
                    // listener still receive the tap.
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        deleteButton.setBackgroundColor(Color.parseColor("#B20000"));
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
                            || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_SCROLL){
                        deleteButton.setBackgroundColor(Color.parseColor("#FFFF0000"));
                    }

                    return false;
                }
            });


            // Measuring with UNSPECIFIED gives the button a measured size before it is shown. The
            // offsets used in showAsDropDown depend on that size.
            layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            // The last argument makes the popup focusable. A background drawable is set so the
            // window has a frame around the menu.
            final PopupWindow mDropdown = new PopupWindow(layout,
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, true);
            Drawable mDrawable = getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame);
            mDropdown.setBackgroundDrawable(mDrawable);

            //on click menu button
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The upload service is stopped first so it does not keep working on the user
                    // story while that story is marked and removed. refreshUserStories takes the
                    // marked story out of the list and starts the background cloud and local
                    // delete. The service is then started again.
                    if (popupUserStoryId != null) {
                        showProgressDialog();

                        //Stop service
                        getActivity().stopService(new Intent(getActivity(), UploadService_.class));

                        //get userstory to delete
                        UserStory userStoryToDelete = UserStory.getUserStoryById(popupUserStoryId);
                        //mark userstory to delete
                        userStoryToDelete.markAsToDelete();

                        //refresh userStories
                        refreshUserStories();

                        //refresh listview
                        refreshListViewWithData(entries);

                        //Restart service to delete userstory and fetch more data
                        getActivity().startService(new Intent(getActivity(), UploadService_.class));

                        dismissProgressDialog();

                        mDropdown.dismiss();

                    }
                }
            });

            // Relative to the anchor's bottom-left corner, this shifts the popup left by the
            // button's width and up by its height. For a 200 by 80 px button, the offsets are -200
            // and -80.
            mDropdown.showAsDropDown(view, -deleteButton.getMeasuredWidth(),
                    - deleteButton.getMeasuredHeight());
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Must run on the UI thread, because it edits entries. It first removes every UserStory and
     * String entry, then deletes user stories marked for deletion in the background. Finally it
     * inserts the incomplete user stories whose storyId matches this story, ignoring case.
     */
    void refreshUserStories() {
        Log.i("STORIE", "REFRESH USERSTORIES");

        //remove all pending userstories
        Iterator<Object> itr = entries.iterator();
        while(itr.hasNext()){
            Object obj = itr.next();
            if(obj instanceof UserStory || obj instanceof String){
                itr.remove();
            }
        }


        //Mark user stories to delete
        UserStory.markUserStoriesToDelete();

        //delete user stories that are marked to delete
        removeUserStories();

        //refresh pending user Stories in the process to be uploaded
        final List<UserStory> incompleteUserStories = UserStory.getIncomplete();
        if (incompleteUserStories != null && incompleteUserStories.size() > 0) {
            // Walking backwards while inserting at index 1 keeps the original order behind the
            // header. For incomplete [a, b, c], the list [Story] becomes [Story, c], then [Story,
            // b, c], then [Story, a, b, c]. When entries is empty, the first match goes to index
            // 0.
            for (int i = incompleteUserStories.size() - 1; i >= 0; i--) {
                UserStory us = incompleteUserStories.get(i);
                if (us.storyId.equalsIgnoreCase(this.storyId)) {
                    if (this.entries.size() > 0) {
                        // insert after the story header
                        entries.add(1, us);
                    } else {
                        entries.add(0, us);
                    }
                }
            }
        }
    }

    /**
     * Each user story is deleted from the cloud first. Its local user story and takes are deleted
     * only if that call did not throw. A failed user story is printed and kept locally.
     */
    @Background
    void removeUserStories() {
        // Delete user stories that are marked to delete
        final List<UserStory> usToDelete = UserStory.getUserStoriesToDelete();
        if (usToDelete != null) {
            for (UserStory us : usToDelete) {
                try {
                    restClientProxy.getClient().deleteUserStoryFromCloud(us.getUserStoryId());

                    // delete user story and takes
                    us.deleteUserStoryAndTakes();
                } catch (Exception e) {

                    // The app should handle this as a usual error.
                    System.out.println("Error while posting userStory: " + e);
                }
            }
        }
    }

    /**
     * Hands the adapter a snapshot and redraws it, so later changes to entries from background
     * loads do not alter the list mid-draw.
     */
    @UiThread
    void refreshListViewWithData(List<Object> data) {
        this.mPhotoStreamAdapter.setEntries(new ArrayList<Object>(data));
        this.mPhotoStreamAdapter.notifyDataSetChanged();
    }

    /**
     * Needs story to be loaded. At most one of the two buttons is visible, and both are hidden
     * when the story cannot be loved.
     */
    @Override
    @UiThread
    public void updateLoveStoryButtonState(ImageButton loveButton, ImageButton unloveButton) {
        if (!this.story.canLove()) {
            loveButton.setVisibility(View.GONE);
            unloveButton.setVisibility(View.GONE);
        } else {
            if (this.story.getLoved()) {
                unloveButton.setVisibility(View.VISIBLE);

                loveButton.setVisibility(View.GONE);
            } else {
                loveButton.setVisibility(View.VISIBLE);
                unloveButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @UiThread
    public void clickOnPopupMenuButton(UserStory userStory, View view){

        // The id is kept in an @InstanceState field, so the delete button acts on it when tapped.
        if(userStory != null && userStory instanceof UserStory){
            popupUserStoryId = userStory.getUserStoryId();
            showPopoupMenu(view);
        }
    }

    @Override
    public void clickOnUser(User user) {
        if (mCallbacks != null) {
            mCallbacks.clickOnUser(user);
        }
    }

    /**
     * Only a user story that has an id and is still recording reopens the recorder. Taps on other
     * pending cells are ignored.
     */
    @Override
    @UiThread
    public void clickOnUserStoryCell(UserStory userStory) {

        if(userStory != null && userStory.userStoryId != null && userStory.isRecording()) {
            showScenes(userStory.userStoryId);
        }
    }

    @Override
    @UiThread
    public void clickOnUserStoryCellButton(UserStory userStory) {

        if(userStory != null && userStory.userStoryId != null && userStory.isRecording()) {
            showScenes(userStory.userStoryId);
        }
    }

    /**
     * The loved state and buttons change at once. loveStory confirms it in the background and sets
     * loved back to false on failure. Facebook publish permission is requested first only for
     * shareable stories, for users with a Facebook uid, and only until any session state arrives.
     * The story is loved whether or not the identity step succeeds.
     */
    @Override
    public void clickOnLoveStoryButton(ImageButton loveButton, ImageButton unloveButton) {
        this.story.setLoved(true);
        updateLoveStoryButtonState(loveButton, unloveButton);

        if (this.story.canShare() && Utils.isValidString(sessionManager.getUser().getFbUid()) && askFbPublishRequest) {
            SessionStatusCallback sessionCallback = new SessionStatusCallback(new SessionManager.AddIdentityListener() {
                @Override
                public void addIdentityFinished(Boolean success, String provider,
                                                Exception exception) {
                    dismissProgressDialog();
                    loveStory();
                    if (!success.booleanValue()) {
                        handleRestClientException(exception);
                    }
                }
            });
            sessionManager.createFbPublishConnection(getActivity(), sessionCallback);
        } else {
            loveStory();
        }
        EvsaLixTracker.getInstance().trackShinyStatEvent("Love", this.story.getVanity());
    }

    @Override
    public void clickOnUnloveStoryButton(ImageButton loveButton, ImageButton unloveButton) {
        this.story.setLoved(false);
        updateLoveStoryButtonState(loveButton, unloveButton);
        unloveStory();
    }

    /**
     * Acts on the first take only, and does nothing after showing the dialog when no take or take
     * id exists. A 200 response sets loved and adds one to the local counter. Any other status or
     * an exception sets loved back to false. refreshListView then pushes the change to the
     * adapter.
     */
    @Override
    @Background
    public void clickOnLovePictureButton(PhotoUserStory userStory) {
        showProgressDialog();
        if (userStory != null && userStory.takes != null && userStory.takes.size() > 0
                && userStory.takes.get(0) != null) {
            PhotoTake take = userStory.takes.get(0);
            String takeId = take.id;
            if (takeId != null) {
                try {
                    ResponseEntity<HashMap> responseEntity =
                            restClientProxy.getClient().lovePicture(takeId);

                    if (responseEntity.getStatusCode().value() != 200) {
                        // ERROR: roll back the love operation
                        userStory.loved = false;

                        Log.e("PLAYER", "ERROR LOVE " + responseEntity.getStatusCode().value());

                    } else {
                        // OK
                        userStory.loved = true;

                        PhotoStoryStats stats = userStory.stats;
                        Integer loves = stats.loves;
                        // The counter is adjusted locally rather than fetched again; a missing
                        // counter is zero.
                        stats.loves = (loves == null ? 0 : loves.intValue()) + 1;
                    }
                    this.refreshListView();
                    dismissProgressDialog();
                } catch (Exception e) {
                    userStory.loved = false;
                    this.refreshListView();
                    handleRestClientException(e);
                    dismissProgressDialog();
                }
            }
        }
    }

    /**
     * Mirrors clickOnLovePictureButton. A 200 response clears loved and lowers the counter by one,
     * for example from 5 to 4. Any other status or an exception sets loved back to true.
     */
    @Override
    @Background
    public void clickOnUnLovePictureButton(PhotoUserStory userStory) {
        showProgressDialog();
        if (userStory != null && userStory.takes != null && userStory.takes.size() > 0
                && userStory.takes.get(0) != null) {
            PhotoTake take = userStory.takes.get(0);
            String takeId = take.id;
            if (takeId != null) {
                try {
                    ResponseEntity<HashMap> responseEntity =
                            restClientProxy.getClient().unlovePicture(takeId);

                    if (responseEntity.getStatusCode().value() != 200) {
                        // ERROR: roll back the unlove operation
                        userStory.loved = true;

                        Log.e("PLAYER", "ERROR UNLOVE " + responseEntity.getStatusCode().value());

                    } else {
                        // OK
                        userStory.loved = false;

                        PhotoStoryStats stats = userStory.stats;
                        stats.loves = stats.loves.intValue() - 1;
                    }
                    this.refreshListView();
                    dismissProgressDialog();
                } catch (Exception e) {
                    userStory.loved = true;
                    this.refreshListView();
                    handleRestClientException(e);
                    dismissProgressDialog();
                }
            }
        }
    }

    /**
     * The piuuno request for the first take is sent on every tap. Only the feedback differs: an
     * alert on the first tap, an animated popup inside the cell afterwards.
     */
    @Override
    public void clickOnPiuunoPictureButton(final View view, PhotoUserStory userStory) {
        // show the alert if its the first time the user does piuuno
        if (firstPiuuno) {
            showAlert(getString(R.string.player_piuuno_first_alert_title),
                    getString(R.string.player_piuuno_picture_first_alert_message));
        }
        else {
            // The popup views are found two parents above the tapped button, so this relies on the
            // cell's view nesting.
            View wrapper = ((View) view.getParent().getParent()).findViewById(R.id.story_detail_photo_popup_wrapper);
            wrapper.setBackground(getResources().getDrawable(R.drawable.popup_green_background));
            View popup = ((View) view.getParent().getParent()).findViewById(R.id.story_detail_photo_popup);
            TextView text = (TextView)((View) view.getParent().getParent()).findViewById(R.id.story_detail_photo_popup_textView);
            text.setText(getString(R.string.player_piuuno_popup_message));
            ImageView popupV = (ImageView)((View) view.getParent().getParent()).findViewById(R.id.story_detail_photo_popup_v_imageView);
            popupV.setImageResource(R.drawable.popup_arrow_green);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)popupV.getLayoutParams();
            int marginDp;
            // Moves the popup arrow to sit under a different button: 55 dp when the story can be
            // shared, 15 dp when it cannot.
            if (story.canShare()) {
                marginDp = 55;
            }
            else {
                marginDp = 15;
            }
            Resources r = getActivity().getResources();
            // Converts dp to pixels for the margin, for example 55 dp at density 2.0 gives 110 px.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    marginDp, r.getDisplayMetrics());
            p.rightMargin = px;
            popupV.setLayoutParams(p);
            popup.setVisibility(View.VISIBLE);
            popup.setAlpha(1);

            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration(300);
            fadeIn.setFillAfter(true);

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new DecelerateInterpolator());
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(300);

            // Fades in over 300 ms, waits, then fades out from 2000 ms to 2300 ms. fillAfter on
            // the set keeps the popup at alpha 0 once the fade-out ends.
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeIn);
            animation.addAnimation(fadeOut);
            animation.setFillAfter(true);
            popup.startAnimation(animation);
        }
        firstPiuuno = false;

        if (userStory != null && userStory.takes != null && userStory.takes.size() > 0
                && userStory.takes.get(0) != null) {
            PhotoTake take = userStory.takes.get(0);
            piuunoPhotoTake(take);
        }
    }

    @Background
    void piuunoPhotoTake(PhotoTake take) {
        // Starts with a counter of 0.
        piuunoPhotoTake(take, 0);
    }

    /**
     * The counter is lowered before the check. Called with 0, it becomes -1, so no retry happens.
     * Called with 3, the calls see 2, 1 and 0, which allows at most two retries.
     */
    @Background
    void piuunoPhotoTake(PhotoTake take, int retryCounter) {

        retryCounter--;
        HashMap<String, String> bodyHash = new HashMap<String, String>();
        bodyHash.put("token", sessionManager.getMediasetToken());
        try {
            ResponseEntity<HashMap> responseEntity =
                    restClientProxy.getClient().piuunoPicture(take.id, bodyHash);

            if (responseEntity.getStatusCode().value() != 200) {
                // ERROR: retry while the counter allows it

                if (responseEntity.hasBody()) {
                    HashMap hashMap = responseEntity.getBody();
                    String mediasetError = (String) hashMap.get("error");
                    // Only this specific error string in the response body is retried. Any other
                    // failure, and every exception, ends the attempt.
                    if ("ERR-008".equalsIgnoreCase(mediasetError) && retryCounter > 0) {
                        piuunoPhotoTake(take, retryCounter);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets isShowingPhoto so the return from the photo screen does not reload the stream. The
     * tracking label is "brand | vanity".
     */
    @Override
    public void clickOnPicture(PhotoUserStory userStory) {
        if (mCallbacks != null) {
            isShowingPhoto = true;
            EvsaLixTracker.getInstance().trackShinyStatEvent("Foto", String.format("%s | %s",this.story.getPlayerBrand() ,this.story.getVanity()));
            mCallbacks.clickOnPicture(userStory);
        }
    }

    /**
     * Replaces the local stats with the server's when a body comes back. A non-200 status or an
     * exception sets loved back to false.
     */
    @Background
    void loveStory() {
        try {
            ResponseEntity<StoryStats> response = restClientProxy.getClient().loveStory(this.story.getId());
            if (response.getStatusCode().value() != 200) {
                this.story.setLoved(false);
            } else {
                // OK
                StoryStats stats = response.getBody();
                if (stats != null) {
                    this.story.setStats(stats);
                }
            }
        } catch (Exception e) {
            this.story.setLoved(false);
            handleRestClientException(e);
        }
    }

    /**
     * Mirror of loveStory. A non-200 status or an exception sets loved back to true.
     */
    @Background
    void unloveStory() {
        try {
            ResponseEntity<StoryStats> response = restClientProxy.getClient().unloveStory(this.story.getId());
            if (response.getStatusCode().value() != 200) {
                this.story.setLoved(true);
            } else {
                // OK
                StoryStats stats = response.getBody();
                if (stats != null) {
                    this.story.setStats(stats);
                }
            }
        } catch (Exception e) {
            this.story.setLoved(true);
            handleRestClientException(e);
        }
    }

    @Override
    public void shareStory(Story story, String title, View shareButton) {
        if (mCallbacks != null) {
            mCallbacks.shareStory(story, title, shareButton);
        }
    }


    @Override
    public void linkClicked(Link link) {
        if (mCallbacks != null) {
            mCallbacks.linkClicked(link);
        }
    }

    /**
     * Implemented by the hosting activity, which onAttach enforces. The fragment forwards
     * navigation and action-bar requests here instead of acting on them itself.
     */
    public static interface PhotoStreamFragmentCallbacks {
        public void shareStory(Story story, String title, View shareButton);

        public void showScenes(Story story, String userStoryId);

        public void linkClicked(Link link);

        public void clickOnPicture(PhotoUserStory userStory);

        public void storyLoaded(Story story);

        public void clickOnUser(User user);
        public void setOrientationLandscape();

        public void setOrientationSensor();

        public void setOrientationPortrait();

        public void setActionBarTransparency(double transparency);

        public void hideActionBar();

        public void showActionBar();
    }

    @UiThread
    public void slidingMenuOpened() {
    }

    @UiThread
    public void slidingMenuClosed() {
    }

    /**
     * Forwards the value to the host activity unchanged.
     */
    @UiThread
    public void setActionBarTransparency(double transparency) {
        if (mCallbacks != null) {
            mCallbacks.setActionBarTransparency(transparency);
        }
    }


    /**
     * Searches only the rows now on screen. Child i corresponds to adapter position firstVisible +
     * i. For example, with rows 5 to 9 visible, children 0 to 4 are compared to items 5 to 9. A
     * row qualifies only if it is a RelativeLayout holding the cell button and its item is a
     * UserStory with a matching id, compared ignoring case. The result is null when the cell is
     * not visible.
     */
    @Override
    public View getViewForUserStory(String userStoryId) {
        View resultView = null;
        int startPosition;
        int endPosition;
        Object listItem;
        View listViewChild;
        UserStory userStory;

        if (userStoryId != null && mPhotoStreamAdapter != null && listView != null) {

            startPosition = listView.getFirstVisiblePosition();
            endPosition = listView.getLastVisiblePosition();
            for (int i = 0; i <= endPosition - startPosition; i++) {
                listViewChild = listView.getChildAt(i);
                if (listViewChild != null && listViewChild instanceof RelativeLayout
                        && listViewChild.findViewById(R.id.userstory_cell_button) != null) {

                    listItem = mPhotoStreamAdapter.getItem(i + startPosition);

                    if (listItem != null && listItem instanceof UserStory) {
                        userStory = (UserStory) listItem;
                        if (userStoryId.equalsIgnoreCase(userStory.getUserStoryId())) {
                            resultView = listViewChild;
                            break;
                        }
                    }
                }
            }
        }

        return resultView;
    }



    /**
     * Same refresh sequence as onResume, started by the upload-completed broadcast. The stream is
     * then loaded again, so the finished photo takes the place of its pending cell.
     */
    @Override
    public void uploadCompletedForUserStory(String userStoryId) {
        showProgressDialog();

        //refresh pending takes (upload in progress)
        refreshUserStories();

        //refresh list view
        refreshListViewWithData(entries);

        //get new data
        loadStory();
        // loadData rebuilds entries from page 1 on the UI thread. loadStory fetches the story in
        // the background.
        loadData();
    }


    /**
     * Listeners
     **/

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Offsets of 0 and 1 fall between the two thresholds below and leave the action bar alone.
        int incrementalOffset = mScrollTracker.calculateIncrementalOffset(firstVisibleItem,
                visibleItemCount);
        Log.d("ChannelStoriesFragment", "incrementalOffset: "+incrementalOffset+" firstVisibleItem: "+firstVisibleItem);
        if (incrementalOffset < 0) {
            // scrolling up... hide the navbar
            if (mCallbacks != null && !disableActionBarHiding) {
                mCallbacks.hideActionBar();
            }
        } else if (incrementalOffset > 1) {
            // scrolling down
            if (mCallbacks != null && !disableActionBarHiding) {
                mCallbacks.showActionBar();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the checks run in order. First, load the next page at the bottom;
        // for example, after page 2, page 3 is requested. Next, show the bar when the whole list
        // fits on screen. Last, hide it when the first row is exactly at the top.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            //load more data when user reaches the bottom of the list
            if (listView.getLastVisiblePosition() >= listView.getCount() - 1 && !loadingNewPage
                    && !didReachEnd) {
                // lastPageLoaded + 1 is requested only when neither a load is in flight nor the
                // end has been reached.
                loadPhotoStream(this.lastPageLoaded + 1);
            } else if (listView.getChildCount() > 0 && listView.getLastVisiblePosition() == listView.getAdapter()
                    .getCount() - 1 && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()) {
                // when the stream is short, the full list doesnt scroll, so we never get the onScroll notification that we reach the top

                // show the actionbar
                if (mCallbacks != null && !disableActionBarHiding) {
                    mCallbacks.showActionBar();
                }
            } else if (listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
                    && listView.getChildAt(0).getTop() == 0) {
                // in case we scroll up very hard, the scroll listner wont tell us about the last position, so we listen to the scroll state change (idle)

                // scroll to the top, so hide the bar
                if (mCallbacks != null && !disableActionBarHiding) {
                    mCallbacks.hideActionBar();
                }
            }
        }
    }

    /**
     * Must be set before the fragment loads, because every request uses storyId.
     */
    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setUserStoryId(String userStoryId) {
        this.userStoryId = userStoryId;
    }

    /**
     * Read in onActivityCreated, so it has to be set before the fragment is created.
     */
    public void setStartRecorder(boolean startRecorder) {
        this.startRecorder = startRecorder;
    }

    public void setSelectedUserStories(ArrayList<String> selectedUserStories) {
        this.selectedUserStories = selectedUserStories;
    }

    /**
     * A story given here skips the story fetch in loadPhotoStream.
     */
    public void setStory(Story story) {
        this.story = story;
    }

    public boolean isDisableActionBarHiding() {
        return this.disableActionBarHiding;
    }

    /**
     * Shows the bar right away only if set before onActivityCreated. After that it only controls
     * the scroll handlers.
     */
    public void setDisableActionBarHiding(boolean disableActionBarHiding) {
        this.disableActionBarHiding = disableActionBarHiding;
    }

    public void scrollToTop() {
        // Moves the list's selection to its first row.
        this.listView.setSelectionAfterHeaderView();
    }

    /*
        AUXILIARY CLASSES
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        /**
         * Receives the result of the Facebook publish connection and reports it through this
         * listener, which loves the story whatever the outcome.
         */
        SessionManager.AddIdentityListener addIdentityListener;

        SessionStatusCallback(SessionManager.AddIdentityListener listener) {
            this.addIdentityListener = listener;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Cleared on every state change, so a single prompt ends all further publish requests
            // for this fragment.
            askFbPublishRequest = false;
            // If the session is opened with publish permission, the callback is removed and the
            // access token is sent to the server as a Facebook identity. If it is closed, or
            // opened without that permission, the callback is removed and the listener gets a
            // failure. Any other state leaves the callback waiting for the next change.
            if (state.isOpened() &&
                    sessionManager.hasSessionPublishPermissions(session)) {
                // No longer need to track sessions session
                session.removeCallback(this);

                // Add facebook identity to the user in our server
                String token = session.getAccessToken();
                sessionManager.addIdentityToEvsalix("facebook",  token, null, this.addIdentityListener);

            } else if (state.isClosed() || (state.isOpened() &&
                    !sessionManager.hasSessionPublishPermissions(session))) {
                // No longer need to track sessions session
                session.removeCallback(this);

                // Call the callback with the exception
                this.addIdentityListener.addIdentityFinished(Boolean.valueOf(false),
                        "facebook", new Exception());
            }
        }
    }
}
