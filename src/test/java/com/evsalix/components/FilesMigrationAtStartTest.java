/*
 * Checks the one-time legacy file move at app start. The test clears the session's migrated flag,
 * puts a file under the old base path and runs the application's onCreate as a fresh process.
 * Afterwards the flag must be set, the old file must still exist, and the take folder must not
 * appear under the package's external data directory.
 */
package com.evsalix.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.evsalix.AppStart;
import com.evsalix.model.SessionManager_;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the legacy file move at the app's start, once. Under this app's package (com.evsalix) the
 * old folder is already the current one: nothing moves, and the move is marked done.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesMigrationAtStartTest {

    @Test
    public void theFirstStartMarksTheMoveDoneAndLeavesTheFoldersWhereTheyAre() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // An install that has not moved its files yet, with a take folder of the old app
        SessionManager_.getInstance_(app).setFilesMigrated(false);
        File old = new File(DSFilesMigrationManager.getOldBasePath() + "/takes/5e0000000000000000000009/take.mp4");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());

        // The process is reset before onCreate so that startup runs as it would on a cold launch.
        AppStart.newProcess();
        app.onCreate();

        assertTrue(SessionManager_.getInstance_(app).getFilesMigrated());
        assertTrue(old.exists());
        // Proves the take folder was not copied into the current package's external data path.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/data/com.evsalix/takes/5e0000000000000000000009").exists());
    }
}
