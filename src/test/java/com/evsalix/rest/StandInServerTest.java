package com.evsalix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.evsalix.MediasetRestClient_;
import com.evsalix.model.ChannelsStoriesResponse;
import com.evsalix.model.MediasetResponse;
import com.evsalix.model.SessionManager_;
import com.evsalix.model.User;
import com.evsalix.stubserver.StubServer;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

/** The app's REST classes, joined as the app joins them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    private static StubServer server;
    private SessionManager_ session;
    private RestClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty("evsalix.host", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("evsalix.host");
    }

    @Before
    public void setUp() {
        session = SessionManager_.getInstance_(RuntimeEnvironment.getApplication());
        session.setUser(null);
        client = RestClientProxy_.getInstance_(RuntimeEnvironment.getApplication()).getClient();
    }

    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void signUpThenTheNewUsersTokenCompletesTheProfile() {
        User user = client.signUp(map("name", "Ada", "email", "ada@example.com", "password", "ada12345",
                "terms_accepted", true, "terms", "1.0"));
        assertEquals("incomplete", user.getState());
        session.setUser(user);

        user.setBirthday("5/6/1990");
        // The interceptor sends the new user's token, and stores the state the reply header gives.
        client.updateUser(user);
        assertEquals("active", session.getUser().getState());
    }

    @Test
    public void channelStoriesComeByPageWithTheUserState() {
        session.setUser(client.signIn(map("email", "marco@example.com", "password", "marco1234")));
        ResponseEntity<ChannelsStoriesResponse> first = client.getChannelsOrStories("5c0000000000000000000002", 1);
        ResponseEntity<ChannelsStoriesResponse> second = client.getChannelsOrStories("5c0000000000000000000002", 2);
        assertEquals(2, first.getBody().stories.size());
        assertEquals(1, second.getBody().stories.size());
        assertEquals(3, second.getBody().getStoriesCount());
        assertEquals("active", first.getHeaders().get("X-EVSALIX-USERSTATE").get(0));
    }

    @Test
    public void signInWithAWrongPasswordIsRejected() {
        try {
            client.signIn(map("email", "anna@example.com", "password", "wrong"));
            fail();
        } catch (HttpClientErrorException e) {
            assertEquals(403, e.getStatusCode().value());
        }
    }

    @Test
    public void mediasetSessionSignsInOnEvsalix() {
        MediasetRestClient_ mediaset = new MediasetRestClient_(RuntimeEnvironment.getApplication());
        assertEquals(3, mediaset.loginEmail("anna@example.com", "wrong").getErrorCode());
        MediasetResponse oneShot = mediaset.loginEmail("anna@example.com", "anna1234");
        String token = mediaset.getMediasetToken(oneShot.getOsToken()).getToken();
        assertEquals(3, mediaset.getMediasetToken(oneShot.getOsToken()).getErrorCode());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-EVSALIX-PROVIDER", "mediaset");
        headers.put("X-EVSALIX-TOKEN", token);
        RestClientProxy_ proxy = RestClientProxy_.getInstance_(RuntimeEnvironment.getApplication());
        proxy.setCustomHeaders(headers);
        User user = proxy.getClient().authorizeUser();
        assertEquals("5a0000000000000000000001", user.getId());
        assertNotNull(user.getAuthenticationToken());
    }
}
