/*
 * Tests the story screen of a picture story: loading the photo stream, love, unlove and +1 on a
 * photo, opening the photographer's profile and the full-size photo. Other tests cover rebuilding
 * the screen from its saved state, sizing a photo the server gives no size for, the Facebook
 * sign-in before a love, and a story with no photos. The last covers loading the stream after the
 * network comes back. Row 0 of the stream is always the story's header and the photos follow it,
 * so row counts include the header. The helpers wait by polling: stream waits for an exact row
 * count, tap clicks a freshly bound row and then lets the app's background work finish.
 */
package com.evsalix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.PhotoViewerActivity_;
import com.evsalix.activity.ProfileActivity_;
import com.evsalix.activity.StoryActivity_;
import com.evsalix.model.PhotoUserStory;
import com.evsalix.model.Story;
import com.evsalix.model.UserStory;
import com.evsalix.record.Recording;
import com.evsalix.rest.RestClientProxy_;
import com.evsalix.stubserver.StubServer;
import com.facebook.FacebookAnswer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 4: a picture story's photo stream, its loves and +1, the photographer, a photo full screen. */
@RunWith(RobolectricTestRunner.class)
public class PictureStoryTest {

    /**
     * Set before each test; the offline test puts in the server that ChannelTest.offline returns,
     * so stop ends that one.
     */
    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The photo stream once it holds n rows (the story's header row, then the photos). */
    private static ListView stream(Activity story, final int n) {
        // The list can be missing or have no adapter while the screen is still loading. The null
        // checks let waitFor keep polling until the count is exactly n, so a stream holding more
        // rows than expected also keeps the wait going.
        final ListView list = (ListView) story.findViewById(R.id.photostream_list);
        AppStart.waitFor(n + " rows", new AppStart.Condition() {
            public boolean holds() {
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == n;
            }
        });
        return list;
    }

    /** Taps a button of a photo row as bound now, then waits for the app's background work. */
    private static void tap(ListView list, int row, int id) {
        // A null convertView makes the adapter bind a new row to the current item, so the click
        // acts on the item's present state and not on a view recycled from an earlier bind.
        View cell = list.getAdapter().getView(row, null, list);
        cell.findViewById(id).performClick();
        AppStart.settle();
    }

    private static PhotoUserStory photo(ListView list, int row) {
        return (PhotoUserStory) list.getAdapter().getItem(row);
    }

    /** Opens the picture story as a channel row opens a story. */
    private static Activity open(Activity from, String storyId, String title) {
        // The extras repeat the ones a channel row sends; "klass" set to "picture" gives the
        // photo-stream layout.
        return AppStart.open(new Intent(from, StoryActivity_.class)
                .putExtra("storyId", storyId)
                .putExtra("storyTitle", title)
                .putExtra("klass", "picture"));
    }

    @Test
    public void thePhotoStreamLovesAndPlusOnesAPhotoAndOpensItsPhotographerAndTheFullPhoto() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        // "Foto" holds one story, "Colazione": it opens as the story.
        ChannelTest.tapRow(ChannelTest.rows(top, 2), 1);
        Activity story = AppStart.next();
        assertEquals(StoryActivity_.class, story.getClass());
        // Three rows: the header and two photos.
        ListView list = stream(story, 3);
        assertEquals("Colazione", ((Story) list.getAdapter().getItem(0)).getTitle());
        // Newest first: Anna's own photo, then Marco's, which nobody loves yet.
        assertEquals("5a0000000000000000000001", photo(list, 1).user_id);
        PhotoUserStory marcos = photo(list, 2);
        // A photo nobody loves has null loves, not 0.
        assertNull(marcos.stats.loves);

        // Love turns null into 1 and unlove then gives 0, not null. The counts change on the same
        // object the adapter holds.
        tap(list, 2, R.id.story_detail_love_button);
        assertTrue(marcos.loved);
        assertEquals(Integer.valueOf(1), marcos.stats.loves);
        tap(list, 2, R.id.story_detail_unlove_button);
        assertFalse(marcos.loved);
        assertEquals(Integer.valueOf(0), marcos.stats.loves);

        // The first +1 explains itself in an alert; it is sent all the same.
        tap(list, 2, R.id.story_detail_piuno_button);
        // A non-null message shows that an alert is up.
        assertTrue(AppStart.alert() != null);
        // The +1 is read back from the server through the app's own REST client. Page 1 of 30
        // items; item 1 is list row 2, because the list has the header row in front of the items.
        PhotoUserStory sent = RestClientProxy_.getInstance_(story).getClient()
                .getPhotoStream("5b0000000000000000000002", 30, 1).getBody().userStories.items.get(1);
        assertEquals(Integer.valueOf(1), sent.stats.piuuno);
        assertNull(sent.stats.loves);

        // Tapping the avatar opens the profile of the photo's owner, not that of the signed-in
        // user.
        tap(list, 2, R.id.userImage);
        Intent profile = shadowOf(story).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
        assertEquals("5a0000000000000000000002", profile.getStringExtra("userId"));

        tap(list, 2, R.id.picture);
        Intent full = shadowOf(story).getNextStartedActivity();
        assertEquals(PhotoViewerActivity_.class.getName(), full.getComponent().getClassName());
        // The intent is actually launched to check that the viewer shows the photo.
        Activity viewer = AppStart.open(full);
        assertTrue(viewer.findViewById(R.id.photo_view).isShown());
    }

    @Test
    public void thePhotoStreamRebuiltFromTheStateAndroidKeptRecordsTheStory() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        ChannelTest.tapRow(ChannelTest.rows(top, 2), 1);
        Activity story = AppStart.next();
        stream(story, 3);

        // Android keeps the stopped screen's state in a Parcel and, once it has ended the app,
        // rebuilds the screen from it; the record button then opens the story's scene.
        Bundle state = new Bundle();
        // The state is written to a Parcel and read back, so anything in it that cannot be
        // parcelled fails here as it would on a device. setDataPosition(0) rewinds before reading;
        // without it the read would start at the end.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(story, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Building with the old screen's intent and the read-back Bundle runs onCreate with saved
        // state, as a screen rebuilt after the process has ended would.
        Activity again = Robolectric.buildActivity(StoryActivity_.class, story.getIntent())
                .setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        stream(again, 3);
        AppStart.tap(again, R.id.rec_button);
        Activity scenes = AppStart.next();
        Recording.shown();
        // The scene screen shows text for the story, so the rebuilt screen kept the story it was
        // showing.
        assertTrue(AppStart.screen(scenes).contains("La colazione"));
    }

    @Test
    public void theDrawerSlidesOverAPictureStoryThatAndroidRebuiltBeforeItsPhotosLoad() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        ChannelTest.tapRow(ChannelTest.rows(top, 2), 1);
        // A controller built on the intent the top screen started allows recreate, which a screen
        // from AppStart.next does not give.
        ActivityController<StoryActivity_> controller = Robolectric.buildActivity(StoryActivity_.class, ChannelTest.started(top)).setup();
        stream(controller.get(), 3);
        // Android rebuilds the screen (the language changed, say) while the network is gone.
        server.stop();
        controller.recreate();
        Activity story = controller.get();
        // True means the screen handled the menu key.
        assertTrue(story.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        DrawerLayout layout = (DrawerLayout) story.findViewById(R.id.drawer_layout);
        DrawerTest.slide(layout);
        assertTrue(layout.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void aPhotoTheServerGivesNoSizeShowsSquare() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        // "Il cielo" holds one photo of Marco's, 0 by 0 in every size the server lists.
        Activity story = open(top, "5b0000000000000000000007", "Il cielo");
        ListView list = stream(story, 2);
        // The row is bound fresh to read the layout size the adapter set. A photo listed as 0 by 0
        // gets a width equal to its height.
        View picture = list.getAdapter().getView(1, null, list).findViewById(R.id.picture);
        assertEquals(picture.getLayoutParams().width, picture.getLayoutParams().height);
    }

    @Test
    public void aUserWithFacebookLovesTheStoryOnceFacebookAnswers() {
        Activity top = AppStart.signIn("giulia@example.com", "giulia1234");
        ChannelTest.tapRow(ChannelTest.rows(top, 2), 1);
        Activity story = AppStart.next();
        ListView list = stream(story, 3);

        // Facebook's sign-in answers for reading, then for publishing; the love is then sent.
        tap(list, 0, R.id.story_detail_love_button);
        // Two rounds, one for each sign-in request. Each answers the started login activity with
        // RESULT_OK and a token, then settles so the app can start the next request.
        for (int i = 0; i < 2; i++) {
            Intent login = shadowOf(story).getNextStartedActivityForResult().intent;
            assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
            shadowOf(story).receiveResult(login, Activity.RESULT_OK, FacebookAnswer.tokenResult(login, "fb-token-giulia"));
            AppStart.settle();
        }
        // The server now reports the story as loved, so the love was sent after the second answer.
        assertTrue(RestClientProxy_.getInstance_(story).getClient().getStory("5b0000000000000000000002").getLoved());
    }

    @Test
    public void aPictureStoryWithoutPhotosOffersItsRecordButtonAndDoesNotCrash() {
        // AppStart.crashes runs the block and returns what crashed. An empty list, printed as
        // "[]", means nothing crashed while the empty story loaded.
        assertEquals("[]", AppStart.crashes(() -> {
            Activity top = AppStart.signIn("anna@example.com", "anna1234");
            final Activity story = open(top, "5b0000000000000000000006", "Il tramonto");
            AppStart.waitFor("the record button", new AppStart.Condition() {
                public boolean holds() {
                    View rec = story.findViewById(R.id.rec_button);
                    return rec != null && rec.isShown();
                }
            });
            // Settling after the button shows lets any remaining background work run inside the
            // crash check.
            AppStart.settle();
        }).toString());
    }

    @Test
    public void aPictureStoryWithoutPhotosShowsItsHeaderAndTheUsersWaitingPhotoWithItsUploadProgress() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        // A photo of Anna's for it waits for upload, as the recorder leaves it.
        UserStory waiting = UserStory.createTemporaryUserStory(RestClientProxy_.getInstance_(top).getClient()
                .getStory("5b0000000000000000000006"));
        waiting.setState("toupload");
        waiting.save();

        Activity story = open(top, "5b0000000000000000000006", "Il tramonto");
        // Two rows: the header and the waiting photo.
        ListView list = stream(story, 2);
        assertEquals("Il tramonto", ((Story) list.getAdapter().getItem(0)).getTitle());
        assertEquals(waiting.getUserStoryId(), ((UserStory) list.getAdapter().getItem(1)).getUserStoryId());
        // Reports 42 percent for that upload; the row bound afresh shows "42%".
        ChannelTest.progress(story, waiting.getUserStoryId(), 42);
        assertEquals("42%", ChannelTest.percentShown(list, 1));
    }

    @Test
    public void aPhotoStreamAskedForWithoutNetworkShowsOnceBackAndLoadsWhenItsListIsScrolled() throws Exception {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        final Activity story;
        // The stand-in answers for the story once its screen is up; the network goes down once the
        // photo stream's list is made, just before its photos are asked for.
        synchronized (server) {
            story = open(top, "5b0000000000000000000002", "Colazione");
        }
        // Runs the main looper one task at a time until the photo stream's list exists. The sleep
        // gives the other threads time between tasks.
        while (story.findViewById(R.id.photostream_list) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        // The new server that ChannelTest.offline returns replaces the field so that stop ends it.
        // The lambda accepts the alert shown while the network is down.
        server = ChannelTest.offline(server, "anna@example.com", () -> {
            AppStart.alert();
            AppStart.ok();
        });

        Recording.back(story);
        ListView list = (ListView) story.findViewById(R.id.photostream_list);
        assertTrue(list.isShown());
        // Holding the lock again keeps the photos from arriving between the two scrolls to the
        // end.
        synchronized (server) {
            ChannelTest.stopAtTheEnd(list);
            // A second stop, once the photos are asked for and before they come, finds no row.
            while (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            }
            ChannelTest.stopAtTheEnd(list);
        }
        // After the lock is released the photos come in and the stream reaches the header and two
        // photos.
        assertEquals("Colazione", ((Story) stream(story, 3).getAdapter().getItem(0)).getTitle());
    }
}
