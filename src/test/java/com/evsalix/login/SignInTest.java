package com.evsalix.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evsalix.AppStart;
import com.evsalix.activity.ChannelsStoriesActivity_;
import com.evsalix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theRightPasswordEntersTheApp() {
        Activity channel = AppStart.signIn("anna@example.com", "anna1234");
        assertEquals(ChannelsStoriesActivity_.class, channel.getClass());
        System.out.println(AppStart.screen(channel));
    }
}
