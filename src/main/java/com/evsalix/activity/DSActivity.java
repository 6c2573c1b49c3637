/*
 * Serves as the shared base for the app's screens: it builds a layout with a navigation drawer and
 * a custom action bar, routes drawer selections to other screens, and shows or hides a red stripe
 * asking the user to finish registration. The stripe is checked again on every resume and whenever
 * a local "userStateChanged" broadcast arrives while the screen is in the foreground, so the
 * receiver registered in onResume must be unregistered in onPause. Dialogs, alerts, REST error
 * handling and logout are passed on to the application object. Subclasses add their content by
 * calling setFragment after super.onCreate.
 */
package com.evsalix.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evsalix.AppDelegate;
import com.evsalix.EvsaLixTracker;
import com.evsalix.NavigationDrawerFragment;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.DSMenuItem;
import com.evsalix.model.SessionManager;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.User;
import com.evsalix.rest.RestClientProxy;
import org.androidannotations.api.ViewServer;
import com.uservoice.uservoicesdk.UserVoice;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity
public abstract class DSActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
    //Fragment managing the behaviors, interactions and presentation of the navigation drawer.
    protected NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * When true, checkForRedStripeBar and shouldShowRedStripeBar treat the stripe as unwanted even
     * for an incomplete user; set through setHideRedStripe and applied on the next check.
     */
    private boolean hideRedStripe = false;
    /**
     * Page name sent to the tracker on each resume; null or empty means nothing is tracked.
     */
    private String mPageName;
    //red stripe bar
    protected View redStripeBar;
    @Bean
    RestClientProxy restClientProxy;

    @Bean
    SessionManager sessionManager;
    /**
     * Black drawable whose alpha is set by setCustomBackgroundDrawable and which the action bar
     * then uses as its background.
     */
    protected ColorDrawable mBackgroundDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the drawer fragment is looked up below, because that
        // fragment is declared in this layout.
        setContentView(R.layout.activity_ds);

        //sets up action bar
        getSupportActionBar().setTitle("");
        // The custom view holds the title text view that setActionBarTitle and
        // setActionBarTitleColor look up, so it must be in place before the colour call at the end
        // of this method.
        getSupportActionBar().setCustomView(R.layout.action_bar);
        // Passing DISPLAY_SHOW_CUSTOM alone clears the other display flags, so the default title
        // and home views are not shown.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        //Setup drawer
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Starts with a transparent bar; subclasses such as ForgotPasswordActivity repaint it
        // after super.onCreate.
        setActionBarColor(Color.TRANSPARENT);
        setActionBarTitleColor("#333333");

        // Paired with removeWindow in onDestroy, and setFocusedWindow in onResume marks this
        // window as the focused one.
        ViewServer.get(this).addWindow(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        ViewServer.get(this).removeWindow(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registering here and unregistering in onPause keeps the receiver active only while this
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangedReceiver, new IntentFilter("userStateChanged"));

        //page tracking
        if (mPageName != null && !mPageName.isEmpty())
        {
            // The page is reported again each time the screen comes back to the foreground.
            EvsaLixTracker.getInstance().trackPage(this, mPageName);
        }

        // Checked on every resume, since the user's state may have changed on another screen.
        checkForRedStripeBar();

        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangedReceiver);

        //hide sliding menu if open
        if (mNavigationDrawerFragment.isDrawerOpen())
        {
            // On an open drawer toggleMenu closes it, so the drawer is not left open when the
            // screen returns.
            mNavigationDrawerFragment.toggleMenu();
        }
    }

    /**
     * Receives the local "userStateChanged" broadcast only between onResume and onPause.
     */
    BroadcastReceiver userStateChangedReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            checkForRedStripeBar();
        }
    };


    public void checkForRedStripeBar()
    {

        // Runs the view work through runOnUiThread, which executes at once when already on the UI
        // thread and otherwise posts it there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SessionManager sessionManager = SessionManager_.getInstance_(DSActivity.this);
                User user = sessionManager.getUser();
                DSActivity.this.redStripeBar = findViewById(R.id.red_stripe);
                View redStripeContainer = findViewById(R.id.red_stripe_container);

                // The stripe shows only when the layout has it, a user is present, that user is
                // incomplete and the screen has not hidden it; for example a null user falls to
                // the else branch.
                if (DSActivity.this.redStripeBar != null && user != null && user.isIncomplete() && !DSActivity.this.hideRedStripe)
                {
                    TextView textView = (TextView) findViewById(R.id.red_stripe_textView);

                    if (textView != null)
                    {
                        textView.setText(DSActivity.this.getString(R.string.red_stripe_complete_registration));
                    }

                    // A tap opens the profile editor; coming back triggers onResume, which checks
                    // again.
                    redStripeBar.setVisibility(View.VISIBLE);
                    redStripeBar.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(DSActivity.this, EditProfileActivity_.class);
                            DSActivity.this.startActivity(intent);
                        }
                    });

                }
                else if (DSActivity.this.redStripeBar != null && redStripeContainer != null)
                {
                    // Hides the stripe and removes the container padding; if the layout has no
                    // container this branch is skipped and the stripe keeps its current
                    // visibility.
                    redStripeBar.setVisibility(View.GONE);
                    redStripeContainer.setPadding(0, 0, 0, 0);
                }
            }
        });

    }

    /**
     * Applies the same test as checkForRedStripeBar but changes no view, only caching
     * redStripeBar, and answers synchronously.
     */
    public boolean shouldShowRedStripeBar()
    {
        boolean redStripeVisible = false;

        SessionManager sessionManager = SessionManager_.getInstance_(this);
        User user = sessionManager.getUser();

        this.redStripeBar = findViewById(R.id.red_stripe);

        if (this.redStripeBar != null && user != null && user.isIncomplete() && !this.hideRedStripe)
        {
            redStripeVisible = true;
        }
        else if (this.redStripeBar != null)
        {

        }
        return redStripeVisible;
    }

    public void setPageName(String pageName)
    {
        // Must be set before onResume for the first display of the page to be tracked.
        mPageName = pageName;
    }
    public String getPageName(){
        return mPageName;
    }

    protected AppDelegate getAppDelegate()
    {
        return (AppDelegate) getApplication();
    }


    protected void setFragment(Fragment fragment)
    {

        // Adds rather than replaces, so each call stacks another fragment in the container; the
        // commit runs asynchronously.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    protected void setFragmentWithTag(Fragment fragment, String tag)
    {

        // Same as setFragment but tagged, so the fragment can later be found with
        // findFragmentByTag.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag).commit();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
        // not implemented
    }

    protected void setSlidingMenuEnable(boolean enable)
    {
        // Subclasses such as ForgotPasswordActivity call this to turn the drawer off for their
        // screen.
        mNavigationDrawerFragment.setSlidingMenuEnable(enable);
    }

    @UiThread
    public void hideActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.hide();
        }
    }

    @UiThread
    public void showActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.show();
        }
    }

    public void setActionBarTitle(String title)
    {
        if (getActionBarTitleTextView() != null)
        {
            // A null title is shown as an empty string; without a title view in the action bar
            // layout the call does nothing.
            getActionBarTitleTextView().setText(title == null ? "" : title);
        }
    }

    protected void setActionBarColor(String color)
    {
        // Strings failing Utils.isValidString are ignored; others go to Color.parseColor, which
        // accepts forms such as "#FFFFFF".
        if (Utils.isValidString(color))
        {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
            }
        }
    }

    /**
     * Takes a packed ARGB int, such as Color.TRANSPARENT used in onCreate.
     */
    protected void setActionBarColor(int color)
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    protected void setActionBarTitleColor(String color)
    {
        if (Utils.isValidString(color))
        {
            if (getActionBarTitleTextView() != null)
            {
                getActionBarTitleTextView().setTextColor(Color.parseColor(color));
            }
        }
    }

    public void setHideRedStripe(boolean hideRedStripe)
    {
        this.hideRedStripe = hideRedStripe;
    }

    protected int stringIdFromString(String stringName)
    {
        // Resolves a string resource by its name, giving 0 when no such resource exists.
        return getResources().getIdentifier(stringName, "string", getPackageName());
    }

    private TextView getActionBarTitleTextView()
    {
        return (TextView) findViewById(R.id.action_bar_title_textview);
    }

    @Override
    public void onNavigationDrawerItemSelected(DSMenuItem menuItem)
    {
        Intent intent = null;

        // Every selection is tracked before its type is checked, including ones that end up doing
        // nothing.
        EvsaLixTracker.getInstance().trackEvent(this, "menu", "menu-click", menuItem.getTitle(), null);

        //default true
        boolean shouldFinishActivity = true;

        if (menuItem.isTypeChannel())
        {
            // ShinyStat Tracking
            EvsaLixTracker.getInstance().trackShinyStatEvent("Menu", menuItem.getTitle());

            // A channel with exactly one story opens that story directly and keeps this screen on
            // the back stack; any other count opens the channel list and finishes this screen.
            if (menuItem.getStoriesCount() == 1)
            {
                Log.i("STORIE", "LOADING STORIES FOR CHANNELL: " + menuItem.getId());
                intent = new Intent(DSActivity.this, StoryActivity_.class);
                intent.putExtra("channelId", menuItem.getId());
                intent.putExtra("channelName", menuItem.getId());
                intent.putExtra("channelTitle", menuItem.getTitle());
                String channelColor = "#222222";
                // The item's colour comes without the leading hash, so "ff0000" becomes "#ff0000";
                // with no colour "#222222" is sent.
                if(menuItem.getColor()!=null){
                    channelColor = "#".concat(menuItem.getColor());
                }
                intent.putExtra("channelColor", channelColor);
                shouldFinishActivity = false;
            }
            else
            {
                intent = new Intent(DSActivity.this, ChannelsStoriesActivity_.class);
                intent.putExtra("channelId", menuItem.getId());
                intent.putExtra("channelName", menuItem.getId());
                intent.putExtra("channelTitle", menuItem.getTitle());
                String channelColor = "#222222";
                if(menuItem.getColor()!=null){
                    channelColor = "#".concat(menuItem.getColor());
                }
                intent.putExtra("channelColor", channelColor);
            }
        }
        else if (menuItem.isTypeUrl())
        {
            if (Utils.isValidString(menuItem.getAndroidPackage()))
            {
                try
                {
                    // Tries to open the installed app for the item's package; any exception from
                    // this launch moves control to the store link in the catch block.
                    intent = getPackageManager().getLaunchIntentForPackage(menuItem.getAndroidPackage());
                    startActivity(intent);
                    return;
                }
                catch (Exception e)
                {

                    try
                    {
                        // Opens the store link as a view intent; if no activity can handle it, the
                        // fallback link is opened instead.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.getGooglePlay()));
                        startActivity(intent);

                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        // The link cannot be handled
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.getGooglePlayFallback()));
                        startActivity(intent);
                    }

                    // URL, video and contact branches start their screens themselves and return,
                    // so they skip the flags and finish() below and this screen stays open.
                    return;
                }
            }
            else if (Utils.isValidString(menuItem.getGooglePlay()))
            {
                // With no package but a store link, the link is opened directly.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.getGooglePlay()));
                startActivity(intent);
                return;
            }
        }
        else if (menuItem.isTypeVideo())
        {
            if (Utils.isValidString(menuItem.getUrl()))
            {
                //open tutorial
                intent = new Intent(this, VideoPlayerActivity_.class);
                intent.putExtra("videoUrl", menuItem.getUrl());
                startActivity(intent);
                return;
            }
        }
        else if (menuItem.isTypeUser())
        {
            intent = new Intent(DSActivity.this, ProfileActivity_.class);
            // Opens the signed-in user's own profile by passing that user's id.
            intent.putExtra("userId", SessionManager_.getInstance_(DSActivity.this).getUser().getId());
        }
        else if (menuItem.isTypeActivities())
        {
            intent = new Intent(DSActivity.this, ActivitiesActivity_.class);
        }
        else if (menuItem.isTypeContactUs())
        {

            UserVoice.launchContactUs(this);
            return;
        }

        // Reached with an intent only for channel, user and activities items; a URL item with
        // neither package nor store link, a video item without URL, or an unknown type leaves
        // intent null and nothing happens.
        if (intent != null)
        {
            // CLEAR_TOP removes any screens above an existing instance of the target, and NEW_TASK
            // is added to every launch made here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

            // False only in the single-story channel case.
            if (shouldFinishActivity)
            {
                finish();
            }
        }
    }

    @UiThread
    public void startIntentOnUIThread(Intent intent)
    {
        // Adds the same flags as drawer navigation but never finishes this screen; a null intent
        // is ignored.
        if (intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    @Override
    public void showUserProfile()
    {
        Intent intent = new Intent(DSActivity.this, ProfileActivity_.class);
        intent.putExtra("userId", SessionManager_.getInstance_(DSActivity.this).getUser().getId());
        // Unlike the drawer path, no flags are added and this screen stays open.
        startActivity(intent);
    }

    @Override
    public void showActivities()
    {
        Intent intent = new Intent(DSActivity.this, ActivitiesActivity_.class);
        startActivity(intent);
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        //nothing
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        //nothing
    }


    public void showProgressDialog(String title, String message)
    {
        // Dialogs are handled by the application object, which receives this activity as the
        // context to show them in.
        getAppDelegate().showProgressDialog(this, title, message);
    }

    public void showProgressDialog()
    {
        getAppDelegate().showProgressDialog(this);
    }

    public void dismissProgressDialog()
    {
        getAppDelegate().dismissProgressDialog();
    }

    public void showAlert(String title, String message)
    {
        getAppDelegate().showAlert(this, title, message);
    }

    public void showAlert(String title, String message, DialogInterface.OnClickListener positiveOnClickListener)
    {
        getAppDelegate().showAlert(this, title, message, positiveOnClickListener);
    }

    public void showAlert(String title, String message, String positiveText, DialogInterface.OnClickListener positiveOnClickListener, String negativeText, DialogInterface.OnClickListener negativeOnClickListener)
    {
        getAppDelegate().showAlert(this, title, message, positiveText, positiveOnClickListener, negativeText, negativeOnClickListener);
    }


    public void handleRestClientException(Exception e)
    {
        getAppDelegate().handleRestClientException(e, this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean retValue;

        // The hardware menu key opens or closes the drawer when the drawer is enabled and the key
        // is consumed; otherwise normal key handling applies.
        if (keyCode == KeyEvent.KEYCODE_MENU &&
                mNavigationDrawerFragment.isMenuEnabled())
        {
            //Show/hide drawer
            mNavigationDrawerFragment.toggleMenu();
            retValue = true;
        }
        else
        {
            retValue = super.onKeyUp(keyCode, event);
        }

        return retValue;
    }

    public void logOut()
    {
        getAppDelegate().logout(DSActivity.this);
    }


    protected void setCustomBackgroundDrawable(float maxAlpha)
    {
        setCustomBackgroundDrawable();
        // maxAlpha in the range 0 to 1 maps to 0 to 255; for example 0.5f gives (int) 127.5 = 127.
        mBackgroundDrawable.setAlpha((int) (255.0f * maxAlpha));
    }

    protected void setCustomBackgroundDrawable()
    {
        final int color = Color.parseColor("#000000");


        mBackgroundDrawable = new ColorDrawable(color);
        // Starts fully transparent, so the bar shows no background until an alpha is set.
        mBackgroundDrawable.setAlpha(0);
        // Below API 17 the drawable gets a callback whose invalidateDrawable sets the drawable as
        // the action bar background again whenever it changes, for example after setAlpha.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            this.mBackgroundDrawable.setCallback(mDrawableCallback);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(mBackgroundDrawable);
        }
    }
    /**
     * The two schedule methods do nothing, so only invalidation is acted on.
     */
    protected Drawable.Callback mDrawableCallback = new Drawable.Callback()
    {
        @Override
        public void invalidateDrawable(Drawable who)
        {

            getSupportActionBar().setBackgroundDrawable(who);

        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when)
        {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what)
        {

        }
    };
    /**
     * Returns the action bar container view, or null when the id lookup gives 0. Below Honeycomb
     * it looks up the app's own "abs__action_bar_container" id; otherwise appcompat's
     * "action_bar_container", which holds the support action bar.
     */
    protected View getActionBarView()
    {
        final int actionViewResId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            actionViewResId = getResources().getIdentifier("abs__action_bar_container", "id", getPackageName());
        }
        else
        {
            actionViewResId = getResources().getIdentifier("action_bar_container", "id", getPackageName());
        }

        return actionViewResId > 0 ? this.findViewById(actionViewResId) : null;
    }
}
