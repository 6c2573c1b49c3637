/*
 * Extends PhotoStreamFragment with the wiring its annotated members need. It injects the
 * SessionManager and RestClientProxy instances, binds the list, loading, record button and empty
 * views once the layout exists, and saves and restores six fields across recreation. It overrides
 * the parent's UI methods so each runs on the main thread through a Handler, and its work methods
 * so each runs on BackgroundExecutor, always calling the parent's version inside. Instances come
 * from builder(), which applies the argument bundle. Because every override defers, none of them
 * has taken effect when it returns.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.PhotoTake;
import com.evsalix.model.PhotoUserStory;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.Story;
import com.evsalix.model.UserStory;
import com.evsalix.rest.RestClientProxy_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotoStreamFragment_
    extends PhotoStreamFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects this fragment as a listener during init_ and fires onViewChanged once the view is
     * created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is installed only while init_ runs, so registerOnViewChangedListener there
        // adds this fragment to onViewChangedNotifier_; the previous notifier is put back
        // afterwards. init_ comes before super.onCreate so the injected beans and restored fields
        // already exist when the parent's onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null both before onCreateView and after onDestroyView, since it only searches the
     * stored content view.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the parent supplies no view, fragment_photostream is inflated without attaching to
        // the container, because the fragment manager adds the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_photostream, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference lets the old view hierarchy be released and makes findViewById
        // return null until the next onCreateView.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both instances are fetched with the activity, so init_ relies on the fragment being
        // attached when onCreate runs.
        sessionManager = SessionManager_.getInstance_(getActivity());
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after super.onViewCreated binds the view fields through onViewChanged, so the
        // parent's onViewCreated still sees them unbound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Use this instead of the constructor so the fragment is this wiring subclass and receives its
     * arguments.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the id is absent from the layout, and the casts accept
        // null, so a missing view leaves its field null rather than failing here.
        loadingView = (ProgressBar) hasViews.findViewById(R.id.activities_loading);
        listView = (ListView) hasViews.findViewById(R.id.photostream_list);
        recButton = ((ImageButton) hasViews.findViewById(R.id.rec_button));
        emptyView = (TextView) hasViews.findViewById(R.id.empty);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        {
            // These six keys must match restoreSavedInstanceState_; a field added on one side only
            // would be lost on recreation.
            outState.putString("storyId", storyId);
            outState.putParcelable("story", story);
            outState.putString("userStoryId", userStoryId);
            outState.putBoolean("autoPlay", autoPlay);
            outState.putBoolean("startRecorder", startRecorder);
            outState.putString("popupUserStoryId", popupUserStoryId);
        }
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // The bundle is null on first creation, so fields keep their existing values; a boolean
        // key that is missing reads back as false.
        if (savedInstanceState!= null) {
            storyId = savedInstanceState.getString("storyId");
            story = savedInstanceState.getParcelable("story");
            userStoryId = savedInstanceState.getString("userStoryId");
            autoPlay = savedInstanceState.getBoolean("autoPlay");
            startRecorder = savedInstanceState.getBoolean("startRecorder");
            popupUserStoryId = savedInstanceState.getString("popupUserStoryId");
        }
    }

    @Override
    public void slidingMenuOpened() {
        // The UI overrides from here on all post to handler_, even when called on the main thread,
        // so the parent's method runs on a later loop pass rather than before this call returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.slidingMenuOpened();
            }
        }
        );
    }

    @Override
    public void showLoadingView() {
        // Show and hide of the loading view are queued in call order on the same handler, so a
        // show followed by a hide ends hidden.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.showLoadingView();
            }
        }
        );
    }

    @Override
    public void updateLoveStoryButtonState(final ImageButton loveButton, final ImageButton unloveButton) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // The button references are captured as final parameters and read when the
                // runnable runs on the main thread.
                PhotoStreamFragment_.super.updateLoveStoryButtonState(loveButton, unloveButton);
            }
        }
        );
    }

    @Override
    public void showScenes(final String userStoryId) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.showScenes(userStoryId);
            }
        }
        );
    }

    @Override
    public void setActionBarTransparency(final double transparency) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // The transparency value is copied into the runnable at call time, so later calls
                // queue their own values in order.
                PhotoStreamFragment_.super.setActionBarTransparency(transparency);
            }
        }
        );
    }

    @Override
    public void showErrorMessage() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.showErrorMessage();
            }
        }
        );
    }

    @Override
    public void hideLoadingView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.hideLoadingView();
            }
        }
        );
    }

    @Override
    public void refreshListViewWithData(final List<Object> dataList) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // The list reference is captured, not copied, so changes made to it before the
                // runnable runs are seen by the parent method.
                PhotoStreamFragment_.super.refreshListViewWithData(dataList);
            }
        }
        );
    }

    @Override
    public void refreshListView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.refreshListView();
            }
        }
        );
    }

    @Override
    public void clickOnUserStoryCellButton(final UserStory userStory) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // Cell and button clicks also defer to the main queue, so the parent handles them
                // after any UI updates already posted.
                PhotoStreamFragment_.super.clickOnUserStoryCellButton(userStory);
            }
        }
        );
    }

    @Override
    public void slidingMenuClosed() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.slidingMenuClosed();
            }
        }
        );
    }

    @Override
    public void setUserInterfaceVisibility(final int visibility) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.setUserInterfaceVisibility(visibility);
            }
        }
        );
    }

    @Override
    public void clickOnUserStoryCell(final UserStory userStory) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.clickOnUserStoryCell(userStory);
            }
        }
        );
    }

    @Override
    public void loadDataForRec(final boolean rec) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // loadDataForRec runs on the main thread here, while loadStoryForRec below runs in
                // the background.
                PhotoStreamFragment_.super.loadDataForRec(rec);
            }
        }
        );
    }

    @Override
    public void clickOnPopupMenuButton(final UserStory userStory, final View source) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoStreamFragment_.super.clickOnPopupMenuButton(userStory, source);
            }
        }
        );
    }

    @Override
    public void loadPhotoStream(final int page, final boolean rec) {
        // The work overrides from here on hand a task to BackgroundExecutor and return at once;
        // the parent method runs off the main thread, so any view work it does must go through the
        // posting overrides above.
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        PhotoStreamFragment_.super.loadPhotoStream(page, rec);
                    } catch (Throwable e) {
                        // Anything thrown, errors included, is passed to the default
                        // uncaught-exception handler, so a failure is reported rather than
                        // vanishing inside the executor.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void piuunoPhotoTake(final PhotoTake take, final int retryCounter) {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        // Both piuunoPhotoTake overloads run in the background, so neither the
                        // counted nor the plain form blocks the caller.
                        PhotoStreamFragment_.super.piuunoPhotoTake(take, retryCounter);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void removeUserStories() {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        // removeUserStories runs in the background, so a caller that refreshes the
                        // list right after it returns may still see the old stories.
                        PhotoStreamFragment_.super.removeUserStories();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void piuunoPhotoTake(final PhotoTake take) {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        PhotoStreamFragment_.super.piuunoPhotoTake(take);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void clickOnUnLovePictureButton(final PhotoUserStory photoUserStory) {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        PhotoStreamFragment_.super.clickOnUnLovePictureButton(photoUserStory);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void userStoryToTheCloud(final UserStory userStory) {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        PhotoStreamFragment_.super.userStoryToTheCloud(userStory);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void unloveStory() {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        PhotoStreamFragment_.super.unloveStory();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void loveStory() {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        // Love and unlove calls each queue their own task; this class does not
                        // drop a second tap on the same button.
                        PhotoStreamFragment_.super.loveStory();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void loadStory() {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        PhotoStreamFragment_.super.loadStory();
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void loadStoryForRec(final boolean forRec) {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        PhotoStreamFragment_.super.loadStoryForRec(forRec);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    @Override
    public void clickOnLovePictureButton(final PhotoUserStory photoUserStory) {
        BackgroundExecutor.execute(
            new BackgroundExecutor.Task("", 0, "") {


                @Override
                public void execute() {
                    try {
                        PhotoStreamFragment_.super.clickOnLovePictureButton(photoUserStory);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, PhotoStreamFragment>
    {


        @Override
        public PhotoStreamFragment build() {
            // Building a PhotoStreamFragment_ rather than the parent keeps the injection, view
            // binding and thread dispatch; args is the bundle filled through the builder.
            PhotoStreamFragment_ fragment_ = new PhotoStreamFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
