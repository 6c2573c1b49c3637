/*
 * Tests the story's share menu. Each of its three rows is run in turn: copy link, Facebook, then
 * Twitter, and the alert for each result is checked. share clicks the header row's share button,
 * finds the list in the latest popup and touches a row. Facebook's feed dialog is finished by
 * handing its web view client the success URL. Twitter runs with a stored access token and a proxy
 * in place of the twitter4j client, which records the status it is sent. Each alert is dismissed
 * before the next share, so the next check reads only the new alert.
 */
package com.evsalix.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.activity.TwitterShareActivity_;
import com.evsalix.social.TwitterSession;
import com.evsalix.social.Twitter_Handler;
import com.evsalix.stubserver.StubServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

/**
 * Job 5: a story's share menu (Facebook, Twitter, copy link) and each result shown on the story.
 * Facebook's and Twitter's services can't be had: their SDKs run here up to the call that would
 * reach them, and the result comes from the answer handed in at that point.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private StubServer server;

    @Before
    public void serve() {
        server = AppStart.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the share button of the story's header row and picks the menu's row. */
    private static void share(ListView stream, int choice) {
        stream.getAdapter().getView(0, null, stream).findViewById(R.id.story_detail_share_button).performClick();
        AppStart.settle();
        // The menu lives in a popup window, so its list is found by walking the popup's views. The
        // row order used in this test is 0 Facebook, 1 Twitter, 2 copy link.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals(3, menu.getAdapter().getCount());
        AppStart.touchRow(menu, choice);
        AppStart.settle();
    }

    /**
     * Depth-first search that returns the first view of the type in child order, the root
     * included, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String shownAndDismissed() {
        String message = AppStart.alert();
        // Dismissing the alert means the next share's alert is the only one left to read.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    @Test
    public void aStoryIsSharedOnFacebookOnTwitterAndByItsLinkAndEachResultIsShown() {
        Activity top = AppStart.signIn("anna@example.com", "anna1234");
        ChannelTest.tapRow(ChannelTest.rows(top, 2), 1);
        Activity story = AppStart.next();
        ListView stream = (ListView) story.findViewById(R.id.photostream_list);
        AppStart.waitFor("the photo stream", () -> stream.getAdapter() != null && stream.getAdapter().getCount() == 3);
        // The story's public link is built on the server's base URL, and the copy and the tweet
        // both use it.
        String link = server.getBaseUrl() + "/s/colazione";

        share(stream, 2);
        ClipboardManager clipboard = (ClipboardManager) story.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link della storia copiato", shownAndDismissed());

        // Facebook's feed dialog: its page would end at this address once the post is made.
        share(stream, 0);
        Dialog feed = ShadowDialog.getLatestDialog();
        WebView page = find(feed.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("dialog/feed"));
        // Calling the client with the success URL stands for the page the dialog would reach after
        // posting, and that triggers the app's result alert.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?post_id=10_20");
        AppStart.settle();
        assertEquals("Storia condivisa su Facebook", shownAndDismissed());

        // Twitter, with a token from an earlier sign-in, and twitter4j's answer to the update.
        new TwitterSession(story).storeAccessToken(new AccessToken("1-token", "secret"), "anna");
        share(stream, 1);
        Intent intent = shadowOf(story).getNextStartedActivity();
        assertEquals(TwitterShareActivity_.class.getName(), intent.getComponent().getClassName());
        Activity tweet = AppStart.open(intent);
        final List<String> sent = new ArrayList<String>();
        // The handler's static twitterObj is replaced after the screen opens and before the
        // confirm tap. Only updateStatus is answered, with its text recorded; any other call
        // throws.
        Twitter_Handler.twitterObj = answering(Twitter.class, "updateStatus", new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                sent.add(((StatusUpdate) args[0]).getStatus());
                return answering(Status.class, null, null);
            }
        });
        // The text is filled in as a space followed by the link.
        assertEquals(" " + link, ((EditText) tweet.findViewById(R.id.share_text)).getText().toString());
        AppStart.tap(tweet, R.id.share_button_confirm);
        AppStart.waitFor("the tweet", () -> tweet.isFinishing());
        AppStart.settle();
        // Exactly one update was sent, holding the filled-in text.
        assertEquals("[ " + link + "]", sent.toString());
        assertEquals("Storia condivisa su Twitter", AppStart.alert());
    }

    /** A twitter4j object that answers the one call by the handler and no other. */
    private static <T> T answering(Class<T> type, final String call, final InvocationHandler answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals(call)) {
                    return answer.invoke(proxy, method, args);
                }
                throw new UnsupportedOperationException(method.getName());
            }
        }));
    }
}
