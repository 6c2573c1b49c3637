/*
 * Hosts the side navigation drawer. It fills a ListView from the application's DSMenu on every
 * resume, forwards taps to the host activity, and supplies the action bar items that open and
 * close the drawer. The host must implement NavigationDrawerCallbacks, which onAttach checks. It
 * must also call setUp with the drawer container id and the DrawerLayout before toggleMenu,
 * setSlidingMenuEnable or the toggler action run, because those use mDrawerLayout without a null
 * check. setUp registers this fragment as the DrawerListener, so slide, open and close events
 * reach the host through the callbacks, and opens and closes are also reported to EvsaLixTracker.
 */
package com.evsalix;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsalix.activity.ChannelsStoriesActivity;
import com.evsalix.menu.MenuAdapter;
import com.evsalix.model.DSMenu;
import com.evsalix.model.DSMenuItem;

public class NavigationDrawerFragment extends Fragment implements DrawerLayout.DrawerListener {

	/**
	 * Set by the cast in onAttach and cleared in onDetach. Every use checks it for null, so
	 * selections and drawer events that arrive after detach are dropped.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ListView mDrawerListView;
	/**
	 * The drawer view inside mDrawerLayout, found by id in setUp. isDrawerOpen and selectItem pass
	 * it to the layout to name the drawer to query or close.
	 */
	private View mFragmentContainerView;

	private DrawerLayout mDrawerLayout;

	private MenuAdapter mMenuAdapter;
	/**
	 * The last Menu given to onCreateOptionsMenu, returned by getMenu. It is null until the
	 * options menu has been created once.
	 */
	private Menu menu;
	/**
	 * Read only in onCreateOptionsMenu, where false hides the toggler outside
	 * ChannelsStoriesActivity. A change takes effect only when the options menu is rebuilt.
	 */
	private boolean showMenuToggle;
	/**
	 * Starts true even though setUp locks the drawer closed. setSlidingMenuEnable keeps this flag
	 * and the lock mode in step, and while it is false onCreateOptionsMenu inflates no items.
	 */
	private boolean mMenuEnabled = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Makes the framework call this fragment's onCreateOptionsMenu and onOptionsItemSelected
		// alongside the activity's own menu handling.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout root is the ListView itself, so it is cast directly and returned as the
		// fragment view. attachToRoot is false because the framework attaches the returned view.
		mDrawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter built in onResume, which holds only enabled
				// items plus an optional separator row.
				selectItem(position);
			}
		});
		mDrawerListView.setVerticalScrollBarEnabled(false);

		return mDrawerListView;
	}
	
	@Override
	public void onResume() {

		super.onResume();

		// Rebuilt on each resume so the list matches the DSMenu that AppDelegate currently holds.
		// A null menu or null item lists leave the adapter empty, but it is still set on the list.
		mMenuAdapter = new MenuAdapter(getActivity());
		DSMenu menu = ((AppDelegate) getActivity().getApplication()).getDSMenu();
		if (menu != null) {
			if (menu.getItems() != null) {
				for (DSMenuItem item : menu.getItems()) {
					// Disabled entries are skipped rather than shown, so adapter positions count
					// only enabled items.
					if (item.isEnabled()) {
						mMenuAdapter.add(item);
					}
				}
			}
			if (menu.getChannels() != null) {
				// The separator row goes in only when Utils.isValidString accepts the separator
				// title resource. For example, items A and B plus channel C give rows A, B,
				// separator, C, or A, B, C without it.
				if (Utils.isValidString(getString(R.string.menu_stories_separator_title))) {
					DSMenuItem separatorMenuItem = new DSMenuItem();
					// selectItem matches this type to ignore taps on the header row.
					separatorMenuItem.setType("separator");
					separatorMenuItem.setTitle(getString(R.string.menu_stories_separator_title));
					separatorMenuItem.setColor("000000");
					separatorMenuItem.setEnabled(true);
					mMenuAdapter.add(separatorMenuItem);
				}
				for (DSMenuItem item : menu.getChannels()) {
					if (item.isEnabled()) {
						mMenuAdapter.add(item);
					}
				}
			}
		}
		mDrawerListView.setAdapter(mMenuAdapter);
	}

	public Menu getMenu() {
    
    	return menu;
    }
	
    public boolean isShowMenuToggle() {
    
    	return showMenuToggle;
    }
    
    public void setShowMenuToggle(boolean showMenuToggle) {
    
    	this.showMenuToggle = showMenuToggle;
    }
	
	public boolean isDrawerOpen() {

		// Returns false before setUp, while mDrawerLayout is still null.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Must run after attach, because it looks up the container in the activity's views. The drawer
	 * starts locked closed until setSlidingMenuEnable(true) is called.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {

		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		// setDrawerListener holds a single listener, so this replaces any listener set earlier on
		// the layout.
		mDrawerLayout.setDrawerListener(this);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Closes the drawer first, even for a separator tap. It then reports the tapped item to the
	 * host unless the item's type is separator, compared without regard to case.
	 */
	private void selectItem(int position) {

		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		DSMenuItem menuItem = mMenuAdapter.getItem(position);
		if (menuItem != null && !"separator".equalsIgnoreCase(menuItem.getType())) {
			if (mCallbacks != null) {
				mCallbacks.onNavigationDrawerItemSelected(menuItem);
			}
		}
	}

	/**
	 * The open check uses mFragmentContainerView, while opening and closing act on
	 * GravityCompat.END. It requires setUp to have run.
	 */
	public void toggleMenu() {

		if (isDrawerOpen()) {
			mDrawerLayout.closeDrawer(GravityCompat.END);
		} else {
			mDrawerLayout.openDrawer(GravityCompat.END);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Rethrows with a readable message, so a host that does not implement
		// NavigationDrawerCallbacks fails as soon as the fragment attaches.
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {

		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Nothing is inflated before setUp or while the menu is disabled. super is still called
		// and the menu field is still stored in every case.
		if (mDrawerLayout != null && mMenuEnabled) {
			inflater.inflate(R.menu.main, menu);
			// Profile and activities buttons are shown only in ChannelsStoriesActivity. There the
			// toggler stays visible whatever showMenuToggle holds.
			if (!(getActivity() instanceof ChannelsStoriesActivity)) {
				menu.findItem(R.id.profile_button).setVisible(false);
				menu.findItem(R.id.activities_button).setVisible(false);
				if (!showMenuToggle) {
					menu.findItem(R.id.menu_toggler).setVisible(false);
				}
			}
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
		// Kept so getMenu can hand the host the live menu.
		this.menu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		if (item.getItemId() == R.id.menu_toggler) {
			// si usa il GravityCompat.END perchè il menù si apre a destra
			if (!mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
				mDrawerLayout.openDrawer(GravityCompat.END);
			} else {
				mDrawerLayout.closeDrawer(GravityCompat.END);
			}
			// Makes onCreateOptionsMenu run again after the drawer state changes. Returning true
			// marks the toggler tap as handled.
			getActivity().supportInvalidateOptionsMenu();
			result = true;
		} else {
			// Profile and activities taps go to the host and still fall through to super, so the
			// return value comes from the default handling.
			if (item.getItemId() == R.id.profile_button) {
				if (mCallbacks != null) {
					mCallbacks.showUserProfile();
				}
			} else if (item.getItemId() == R.id.activities_button) {
				if (mCallbacks != null) {
					mCallbacks.showActivities();
				}
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void showGlobalContextActionBar() {

		// getActionBar casts the activity to ActionBarActivity, so a host of another type throws
		// ClassCastException here.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	private ActionBar getActionBar() {

		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * True unlocks swiping and false locks the drawer closed. The options menu is then rebuilt, so
	 * the toggler items appear or disappear with the flag. It requires setUp to have run.
	 */
	public void setSlidingMenuEnable(boolean enable) {

		mMenuEnabled = enable;
		mDrawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		getActivity().supportInvalidateOptionsMenu();
	}

	public boolean isMenuEnabled() {

		return mMenuEnabled;
	}

	public void setListViewPadding(int left, int top, int right, int bottom) {

		mDrawerListView.setPadding(left, top, right, bottom);
	}
	
	/**
	 * Implemented by the host activity. Besides selection and the two toolbar actions, it receives
	 * the slide, open and close events that this fragment gets as DrawerListener.
	 */
	public static interface NavigationDrawerCallbacks {

		void onNavigationDrawerItemSelected(DSMenuItem menuItem);

		void showUserProfile();

		void showActivities();
		
		void onDrawerSlide(View drawerView, float slideOffset);
		
		void onDrawerOpened(View drawerView);
		
		void onDrawerClosed(View drawerView);
	}

	/**
	 * slideOffset runs from 0 (closed) to 1 (fully open) and is passed on unchanged.
	 */
	@Override
	public void onDrawerSlide(View view, float slideOffset) {
		
		if (mCallbacks != null) {
			mCallbacks.onDrawerSlide(view, slideOffset);
		}
	}

	@Override
	public void onDrawerOpened(View view) {
		
		// Tracking runs before the host is notified, and it runs even when no callback is
		// attached.
		EvsaLixTracker.getInstance().trackEvent(getActivity(), "menu", "menu-open", null, null);
		EvsaLixTracker.getInstance().trackShinyStatEvent("menu", "menu");
		
		if (mCallbacks != null) {
			mCallbacks.onDrawerOpened(view);
		}
	}

	@Override
	public void onDrawerClosed(View view) {
		
		EvsaLixTracker.getInstance().trackEvent(getActivity(), "menu", "menu-close", null, null);
		
		if (mCallbacks != null) {
			mCallbacks.onDrawerClosed(view);
		}
	}

	/**
	 * State changes are not forwarded to the host.
	 */
	@Override
	public void onDrawerStateChanged(int newState) {
		
	}
}
