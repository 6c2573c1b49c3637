/*
 * Checks that the navigation drawer lists the menu loaded from the server and that each kind of
 * row starts the right screen with the right extras. A fresh server is started before each test
 * and stopped after it. The drawer's open and close animation moves only while the test idles the
 * main looper and calls computeScroll; slide does both, and the assertions on the drawer's state
 * come after it. tap touches a row and returns the intent the screen started, so each row is
 * checked straight after it is tapped.
 */
package com.evsalix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.ListView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.ActivitiesActivity_;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.activity.ProfileActivity_;
import com.evsalix.activity.StoryActivity_;
import com.evsalix.activity.VideoPlayerActivity_;
import com.evsalix.model.DSMenuItem;
import com.evsalix.stubserver.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the drawer lists the loaded menu and each kind of row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Set in serve before every test and stopped in stop after it, so no server outlives its test.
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

    /**
     * getNextStartedActivity takes the oldest started intent that has not yet been read, so each
     * tap's intent must be read right after the tap or a later call would return the wrong one.
     */
    private static Intent tap(Activity screen, ListView drawer, int row) {
        AppStart.touchRow(drawer, row);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the frames of the drawer's slide, as drawing the screen does. */
    static void slide(DrawerLayout layout) {
        // Thirty frames of 16 ms give 480 ms of looper time. Each computeScroll lets the drawer's
        // drag helper take its next step, so an open or a close runs to the end before the test
        // checks isDrawerOpen.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    @Test
    public void theMenuKeyOpensTheMenusRowsAndEachRowOpensItsScreen() {
        Activity screen = AppStart.signIn("anna@example.com", "anna1234");
        // The drawer is enabled on the channel screen: the menu key opens it, frame by frame.
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        // The drawer slides in from the END edge, so both the open check and the close check use
        // GravityCompat.END.
        DrawerLayout layout = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        slide(layout);
        assertTrue(layout.isDrawerOpen(GravityCompat.END));
        ListView drawer = (ListView) screen.findViewById(R.id.navigation_drawer);

        // Each row becomes "type:title", so one comparison of the list's string checks both the
        // order and the content of all rows, separators included.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            DSMenuItem item = (DSMenuItem) drawer.getAdapter().getItem(i);
            rows.add(item.getType() + ":" + item.getTitle());
        }
        assertEquals("[channel:Storie, activities:Attività, user:Profilo, video:Come funziona, url:Altra app, "
                + "contactus:Contattaci, separator:Storie, channel:Storie, channel:Video, channel:Foto]", rows.toString());

        // Index 8 is "channel:Video". Tapping it closes the drawer, passes the channel's id and
        // colour, and finishes the current screen; the same screen object is still used for the
        // taps that follow.
        Intent channel = tap(screen, drawer, 8);
        slide(layout);
        assertTrue(!layout.isDrawerOpen(GravityCompat.END));
        assertEquals(ChannelsStoriesActivity_.class.getName(), channel.getComponent().getClassName());
        assertEquals("5c0000000000000000000002", channel.getStringExtra("channelId"));
        assertEquals("#e53935", channel.getStringExtra("channelColor"));
        assertTrue(screen.isFinishing());

        // Index 9, "channel:Foto", starts the story screen rather than the channel screen, and
        // still carries a channelId.
        Intent story = tap(screen, drawer, 9);
        assertEquals(StoryActivity_.class.getName(), story.getComponent().getClassName());
        assertEquals("5c0000000000000000000003", story.getStringExtra("channelId"));

        assertEquals(ActivitiesActivity_.class.getName(), tap(screen, drawer, 1).getComponent().getClassName());

        // The "user" row passes the signed-in user's id as userId.
        Intent profile = tap(screen, drawer, 2);
        assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
        assertEquals("5a0000000000000000000001", profile.getStringExtra("userId"));

        Intent video = tap(screen, drawer, 3);
        assertEquals(VideoPlayerActivity_.class.getName(), video.getComponent().getClassName());
        // The video URL is built on the running server's base URL, so it changes with the port the
        // server gets.
        assertEquals(server.getBaseUrl() + "/cdn/takes/5f0000000000000000000001_mp4640.mp4", video.getStringExtra("videoUrl"));

        // The other app is not installed: its store page opens.
        Intent app = tap(screen, drawer, 4);
        // The "url" row resolves no launcher for the package, so it falls back to a VIEW intent on
        // the market page.
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("market://details?id=it.example.altraapp", app.getDataString());

        // Once installed, the app itself opens.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("it.example.altraapp");
        // Registering a launcher ResolveInfo for the package makes the package manager report the
        // app as installed. The same row then returns an intent whose component is that activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "it.example.altraapp";
        info.activityInfo.name = "it.example.altraapp.Main";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(launcher, info);
        assertEquals("it.example.altraapp.Main", tap(screen, drawer, 4).getComponent().getClassName());

        // The contact form is UserVoice's, whose stand-in only says so.
        tap(screen, drawer, 5);
        // The "contactus" row only shows a toast here, so the check matches the start of its text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Modulo di contatto"));
    }
}
