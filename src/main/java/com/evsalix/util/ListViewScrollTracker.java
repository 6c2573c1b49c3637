/*
 * Computes scroll deltas for an AbsListView from onScroll's first position and visible count. Each
 * call records the top of every visible child by adapter position and compares it with the record
 * from the call before. The calls must therefore come in order from the same list's onScroll.
 */
package com.evsalix.util;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

/**
 * Tells how far a list's content moved between two onScroll calls, by following a row that is
 * visible in both.
 */
public class ListViewScrollTracker {

    private final AbsListView mListView;

    /**
     * Top of each visible row at the previous call, keyed by adapter position.
     */
    private SparseIntArray mTops;

    public ListViewScrollTracker(AbsListView listView) {
        mListView = listView;
    }

    /**
     * Returns the new top minus the old top of the first row seen in both this call and the last
     * one: negative when the content moved up, positive when it moved down, 0 on the first call or
     * when no row is shared.
     */
    public int calculateIncrementalOffset(int firstVisiblePosition, int visibleItemCount) {
        // The old record is set aside and a new one started, so each call compares only with the
        // call just before it.
        SparseIntArray previousTops = mTops;
        mTops = new SparseIntArray();

        for (int i = 0; i < visibleItemCount; i++) {
            // getChildAt indexes only the rows on screen, so child i is the row at
            // firstVisiblePosition + i.
            View child = mListView.getChildAt(i);
            // onScroll may come before the list has laid out its rows.
            if (child != null) {
                mTops.put(firstVisiblePosition + i, child.getTop());
            }
        }

        if (previousTops != null) {
            // SparseIntArray keeps keys sorted, so the lowest shared position decides. Example:
            // row 5 at top -40 before and -90 now gives -50, content moved up 50 pixels.
            for (int i = 0; i < mTops.size(); i++) {
                int position = mTops.keyAt(i);
                int index = previousTops.indexOfKey(position);
                if (index >= 0) {
                    return mTops.valueAt(i) - previousTops.valueAt(index);
                }
            }
        }
        return 0;
    }
}
