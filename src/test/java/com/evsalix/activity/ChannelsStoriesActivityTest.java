package com.evsalix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.evsalix.Const;
import com.evsalix.R;
import com.evsalix.model.Channel;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.User;
import com.evsalix.rest.RestClientProxy_;
import com.evsalix.stubserver.StubServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A channel screen, as the drawer opens it, lists its sub-channels from the server and opens one. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsStoriesActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.setProperty("evsalix.host", server.getBaseUrl());
        HashMap<String, Object> credentials = new HashMap<String, Object>();
        credentials.put("email", "marco@example.com");
        credentials.put("password", "marco1234");
        User user = RestClientProxy_.getInstance_(RuntimeEnvironment.getApplication()).getClient().signIn(credentials);
        SessionManager_.getInstance_(RuntimeEnvironment.getApplication()).setUser(user);
        // As MainActivity does once signed in.
        Const.USER_ID = user.getId();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("evsalix.host");
        Const.USER_ID = null;
    }

    @Test
    public void channelListsItsSubChannelsAndOpensOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelsStoriesActivity_.class)
                .putExtra("channelId", "5c0000000000000000000001")
                .putExtra("channelName", "5c0000000000000000000001")
                .putExtra("channelTitle", "Storie")
                .putExtra("channelColor", "#1e88e5");
        ChannelsStoriesActivity_ activity = Robolectric.buildActivity(ChannelsStoriesActivity_.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.stories_list);

        // The page comes in on a background thread and is shown through the main looper.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == list.getHeaderViewsCount(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int first = list.getHeaderViewsCount();
        assertEquals(2, list.getAdapter().getCount() - first);
        assertEquals("Video", ((Channel) list.getAdapter().getItem(first)).getTitle());
        assertEquals("Foto", ((Channel) list.getAdapter().getItem(first + 1)).getTitle());

        // "Video" has several stories, so it opens as a channel screen of its own.
        list.performItemClick(null, first, first);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelsStoriesActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("5c0000000000000000000002", next.getStringExtra("channelId"));
    }
}
