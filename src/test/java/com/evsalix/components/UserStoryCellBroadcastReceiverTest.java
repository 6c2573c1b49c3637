/*
 * Checks that upload broadcasts update a story cell. The test inflates the cell in a bare activity
 * and builds a receiver whose delegate maps only the id "us1" to that cell and records
 * completions. Broadcasts are sent through LocalBroadcastManager, which hands them to the main
 * looper, so the test idles that looper after each send before asserting.
 */
package com.evsalix.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evsalix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The upload service's broadcasts reach a story cell in the lists (job: progress in the cells). */
@RunWith(RobolectricTestRunner.class)
public class UserStoryCellBroadcastReceiverTest {

    @Test
    public void progressShowsThePercentInTheCellAndCompletionReachesTheDelegate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final View cell = LayoutInflater.from(activity).inflate(R.layout.userstory_cell, null);
        final List<String> completed = new ArrayList<String>();
        // The delegate returns null for any id other than "us1", so broadcasts for other stories
        // find no cell.
        UserStoryCellBroadcastReceiver receiver = new UserStoryCellBroadcastReceiver(activity,
                new UserStoryCellBroadcastReceiver.UserStoryCellBroadcastReceiverDelegate() {
                    public View getViewForUserStory(String userStoryId) {
                        return "us1".equals(userStoryId) ? cell : null;
                    }

                    public void uploadCompletedForUserStory(String userStoryId) {
                        completed.add(userStoryId);
                    }
                });
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // The same receiver is registered for both actions, so it must tell them apart by the
        // intent's action.
        manager.registerReceiver(receiver, new IntentFilter("uploadProgress"));
        manager.registerReceiver(receiver, new IntentFilter("uploadCompleted"));

        // The progress extra is the String "42", not a number; the cell must show "42%" with its
        // button hidden and the progress label visible.
        manager.sendBroadcast(new Intent("uploadProgress").putExtra("userStoryId", "us1").putExtra("progress", "42"));
        // Delivery is posted to the main looper, so nothing reaches the cell until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.INVISIBLE, cell.findViewById(R.id.userstory_cell_button).getVisibility());
        TextView progress = (TextView) cell.findViewById(R.id.upload_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("42%", progress.getText().toString());

        manager.sendBroadcast(new Intent("uploadCompleted").putExtra("userStoryId", "us1"));
        shadowOf(Looper.getMainLooper()).idle();
        // Completion must reach the delegate exactly once, with the story id.
        assertEquals(Collections.singletonList("us1"), completed);
    }
}
