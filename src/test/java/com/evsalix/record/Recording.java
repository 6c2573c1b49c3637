/*
 * Gets a test from the app's start to a story and its scenes screen. It signs in, taps channel and
 * story cells, and opens the recorder. It also plays the device's part: a camera with a 720p
 * profile, a media player that reports 3 s for any source, and the clip the recorder would leave
 * with its metadata and a frame. Lifecycle steps such as closing a screen, bringing one back and
 * turning the device are driven by hand through Instrumentation. device() must run before any
 * screen uses the camera or player.
 */
package com.evsalix.record;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.evsalix.AppStart;
import com.evsalix.R;
import com.evsalix.model.Channel;
import com.evsalix.model.Story;
import com.evsalix.model.Take;
import com.evsalix.model.UserStory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The way to a story's scenes from the app's start, and the device's part: a camera with a
 * recording profile, a media player that knows every file, and the recorder writing its file.
 */
public final class Recording {

    public static final String VIDEO_STORY = "La mia città";
    public static final String PICTURE_STORY = "Colazione";

    private Recording() {
    }

    /** Signs in as Anna and opens the story from its channel. */
    public static Activity openStory(String storyTitle) {
        return openStory("anna@example.com", "anna1234", storyTitle);
    }

    public static Activity openStory(String email, String password, final String storyTitle) {
        device();
        Activity channels = AppStart.signIn(email, password);
        // The picture story sits alone in its channel, so it takes one tap; other titles go
        // through the video channel's story list.
        if (PICTURE_STORY.equals(storyTitle)) {
            // "Foto" holds one story: its cell opens the story itself
            click(channels, "Foto");
        } else {
            click(channels, "Video");
            click(AppStart.next(), storyTitle);
        }
        final Activity story = AppStart.next();
        // The story screen shows the title in upper case, so finding it means the story has
        // loaded.
        AppStart.waitFor("the story to load", () -> AppStart.screen(story).contains(storyTitle.toUpperCase()));
        return story;
    }

    /** Presses the story's record button; the scenes screen opens. */
    public static Activity rec(Activity story) {
        View button = story.findViewById(R.id.story_detail_player_rec_button);
        // Uses the player's rec button when that layout has one; otherwise it falls back to
        // rec_button.
        AppStart.tap(story, button != null ? R.id.story_detail_player_rec_button : R.id.rec_button);
        Activity scenes = AppStart.next();
        shown();
        return scenes;
    }

    public static Activity openScenes(String storyTitle) {
        return rec(openStory(storyTitle));
    }

    /** Records every scene of the story, keeping each take; the scenes screen shows its upload card. */
    public static void recordEveryScene(Activity scenes) {
        // Loops once per take; each pass records whatever card the pager shows at that moment.
        for (int i = 0; i < userStory().takes().size(); i++) {
            AppStart.tap(recordTake(scenes), R.id.trimmer_ok_button);
            back(scenes);
            shown();
        }
    }

    /**
     * Records the scene on the current card: camera button, rec, the device writes a 3 s clip, and
     * the recording stops at the scene's time; returns the trimmer that opens.
     */
    public static Activity recordTake(Activity scenes) {
        Take take = currentTake(scenes);
        AppStart.tap(scenes, R.id.scenes_button_camera);
        Activity recorder = AppStart.next();
        recorder.findViewById(R.id.recorder_rec_button).performClick();
        // The clip is written after rec and before idling, so the stop at the scene's time finds a
        // 3 s file.
        recorded(take, 700000);
        shadowOf(Looper.getMainLooper()).idle();
        return AppStart.next();
    }

    /** Turns the device: Android rebuilds the screen, unless the manifest fixes its orientation. */
    public static void turn(Activity activity) throws Exception {
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // Only an activity with no fixed orientation is recreated, and the looper is idled so its
        // rebuild finishes.
        if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            activity.recreate();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The take of the card the scenes pager shows. */
    public static Take currentTake(Activity scenes) {
        ViewPager pager = (ViewPager) scenes.findViewById(R.id.scenes_pager);
        // The pager's position indexes the latest user story's takes, one card per take.
        return userStory().takes().get(pager.getCurrentItem());
    }

    /** The request that the screen made of another app (camera, gallery), now answered by the test. */
    public static ShadowActivity.IntentForResult request(Activity activity) {
        // A for-result start is also recorded as a plain started activity. Taking that one too
        // keeps later reads of started activities from returning this request again.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return request;
    }

    /** Closes the screen as Back does, through to its destruction. */
    public static void close(Activity activity) {
        // finish comes first, then pause, stop and destroy are called in order, so the screen goes
        // through each callback before the looper runs.
        activity.finish();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Brings a screen back to the front, as when the one above it closes. */
    public static void back(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause then resume runs onResume again, where a screen reloads what it shows.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        AppStart.settle();
    }

    /** Lets the scenes screen's two 600 ms reveal steps run. */
    public static void shown() {
        // 1300 ms covers both 600 ms steps with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    /** Taps the cell of the channel or story with the given title, once the list shows it. */
    public static void click(Activity activity, final String title) {
        final ListView list = (ListView) activity.findViewById(R.id.stories_list);
        // The one-element array lets the lambda report the matching index.
        final int[] position = {-1};
        AppStart.waitFor("the cell of " + title, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                // Channels and stories share this list; any other item counts as having no title
                // and never matches.
                String itemTitle = item instanceof Channel ? ((Channel) item).getTitle() : item instanceof Story ? ((Story) item).getTitle() : null;
                if (title.equals(itemTitle)) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        AppStart.touchRow(list, position[0]);
        AppStart.settle();
    }

    /** The latest user story the app made locally. */
    public static UserStory userStory() {
        java.util.List<UserStory> all = UserStory.getAllUserStories();
        // The last of all local user stories; an empty list throws IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    /** A camera with a 720p profile, and a media player that plays any file for 3 s. */
    public static void device() {
        // 3000 ms, high quality, MPEG-4 with H.264 at 2.5 Mbit/s and 30 fps, 1280×720, AAC at 128
        // kbit/s, 44.1 kHz, two channels.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(3000, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2500000, 30, 1280, 720,
                MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2);
        // Registered for camera 0 at high quality.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, profile);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source reports a 3000 ms duration and a preparation delay of 0.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }

    /** What the device's recorder leaves in the take's file: a 3 s clip. */
    public static void recorded(Take take, int bytes) {
        clip(take.getTakeFilePath(), bytes, 3);
    }

    /** A video file on the device: its bytes, and the length, size and frame its metadata gives. */
    public static void clip(String path, int bytes, int seconds) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // The file holds only zero bytes; its length is what the tests compare.
            out.write(new byte[bytes]);
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The duration in milliseconds as text: 3 s gives "3000".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(seconds * 1000));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "18");
        // A 32×18 frame at half the clip, in microseconds: 3 s gives 1,500,000, so a frame request
        // at the midpoint finds a bitmap.
        ShadowMediaMetadataRetriever.addFrame(path, seconds * 500000L, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
    }
}
