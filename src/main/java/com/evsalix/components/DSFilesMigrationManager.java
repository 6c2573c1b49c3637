package com.evsalix.components;

import android.os.Environment;

import com.evsalix.Const;
import com.evsalix.model.UserStory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Moves each story's take folder from the old external-storage location to the story's current
 * path.
 */
public class DSFilesMigrationManager {
    private final static String OLD_BASE_PATH = "/Android/data/com.evsalix.dstillapp";

    /**
     * Return the old local path of the app
     *
     * @return The old local path of the app
     */
    public static String getOldBasePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + OLD_BASE_PATH;
    }

    /**
     * Migrate all local user stories to the new path
     *
     * @return True if migration was done successful. False if there are errors.
     */
    public static boolean migrateUserStoriesFiles() {

        boolean success = true;

        // Under the "com.evsalix" package nothing is moved and the result is true.
        if ("com.evsalix".equalsIgnoreCase(Const.APP_PACKAGE)) {
            // nothing to do here;
            success = true;
        } else {
            List<UserStory> userStories = UserStory.getAllUserStories();

            Iterator<UserStory> itr = userStories.iterator();

            while (itr.hasNext()) {
                UserStory us = itr.next();

                // Only stories with confirmed takes have a folder to move.
                if (us.getConfirmedTakes().size() > 0) {
                    String oldUserStoryPath = DSFilesMigrationManager
                            .getOldBasePath()
                            + "/takes/"
                            + us.getUserStoryId();

                    File sourceLocation = new File(oldUserStoryPath);
                    File targetLocation = new File(us.getUserStoryPath());

                    // Copy runs before delete, so a failed copy leaves the old folder in place. A
                    // failure marks the result false but the loop goes on with the remaining
                    // stories.
                    try {
                        // Copy everything to the correct folder on the new app
                        DSFileManager.copyDirectory(sourceLocation,
                                targetLocation);

                        // remove the old files
                        DSFileManager.deleteDirectory(sourceLocation);

                        // Only stories whose copy and delete both succeeded are dropped from the
                        // iterated list.
                        itr.remove();
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
        }

        return success;
    }

}
