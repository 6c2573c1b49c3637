/*
 * Supplies the two tabs of a fragment pager, each a fresh ActivitiesFragment_: index 0 shows news
 * and index 1 shows following.
 */
package com.evsalix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evsalix.fragment.ActivitiesFragment;
import com.evsalix.fragment.ActivitiesFragment_;

public class ActivitiesTabPagerAdapter extends FragmentStatePagerAdapter {

	public ActivitiesTabPagerAdapter(FragmentManager fm) {
		super(fm);

	}

	@Override
	public Fragment getItem(int index) {
		Fragment f;

		switch (index) {
		case 0:
			f = new ActivitiesFragment_();
			((ActivitiesFragment) f).setType(ActivitiesFragment.TYPE_NEWS);
			break;
		case 1:
			f = new ActivitiesFragment_();
			((ActivitiesFragment) f).setType(ActivitiesFragment.TYPE_FOLLOWING);
			break;
		// Only indices 0 and 1 are covered; getCount returns 2, so the pager requests no others.
		default:
			f = null;
		}

		return f;
	}

	@Override
	public int getCount() {
		return 2;
	}

}
