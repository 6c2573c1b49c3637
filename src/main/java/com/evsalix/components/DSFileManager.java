/*
 * Builds and manages the on-disk paths of user stories and their takes, and moves bytes between
 * files, streams and gallery uris. The path helpers nest: getBasePath feeds getUserStoryPath,
 * which feeds the take and thumb paths, so all of one story's files share a folder.
 * createUserStoryPath must create that folder before anything is written there. Copies go through
 * copyStream and closeQuietly, which close both streams whatever happens. getPath turns a picked
 * uri into a file path that copyFile can read, falling back to getDataColumn queries against the
 * media store.
 */
package com.evsalix.components;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.evsalix.Const;
import com.evsalix.model.Take;
import com.evsalix.model.UserStory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The local files of the user stories: each story has a folder
 * &lt;external storage&gt;/Android/data/&lt;Const.APP_PACKAGE&gt;/takes/&lt;userStoryId&gt;, holding for each take
 * &lt;takeId&gt;.jpg (picture) or &lt;takeId&gt;.mp4 (video) and its thumb &lt;takeId&gt;_thumb.jpg.
 */
public class DSFileManager {

    private static String getBasePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + Const.APP_PACKAGE;
    }

    public static String getUserStoryPath(UserStory userStory) {
        return getBasePath() + "/takes/" + userStory.getUserStoryId();
    }

    public static boolean createUserStoryPath(UserStory userStory) {
        File dir = new File(getUserStoryPath(userStory));
        // True when the folder already exists or was just made; false when the path is a plain
        // file or mkdirs fails, so callers should check the result before writing takes.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void deleteUserStoryPath(UserStory userStory) {
        // A failure is only logged, so some files may remain and the caller is not told.
        try {
            deleteDirectory(new File(getUserStoryPath(userStory)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getTakeFilePath(Take take) {
        // A null isPicture counts as video, since Boolean.TRUE.equals(null) is false. Example:
        // story 42 with picture take 7 gives <base>/takes/42/7.jpg, while a video take 7 gives
        // 7.mp4 in the same folder.
        return getUserStoryPath(take.getUserStory()) + "/" + take.getTakeId()
                + (Boolean.TRUE.equals(take.isPicture()) ? ".jpg" : ".mp4");
    }

    public static String getTakeThumbFilePath(Take take) {
        return getUserStoryPath(take.getUserStory()) + "/" + take.getTakeId() + "_thumb.jpg";
    }

    /**
     * Deletes the take's file and its thumb; the story folder stays.
     */
    public static void deleteTakeFiles(Take take) {
        // The boolean results of delete are ignored, so a missing file or a failed delete passes
        // silently.
        new File(getTakeFilePath(take)).delete();
        new File(getTakeThumbFilePath(take)).delete();
    }

    /**
     * The size of the take's file in bytes (0 when it is missing).
     */
    public static Double getTakeFilesize(Take take) {
        return (double) new File(getTakeFilePath(take)).length();
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        // A null bitmap is refused before any file is opened, so no empty file is left behind.
        if (bitmap == null) {
            return false;
        }
        OutputStream out = null;
        try {
            // Creates or truncates the file; if the parent folder is missing this throws, and the
            // method returns false.
            out = new FileOutputStream(path);
            // compress reports its own failure as false; the stream is closed in finally on every
            // path.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * The file path of a gallery uri (a file uri, a media content uri or a media document), or
     * null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        // The checks run from most to least specific: file uris carry the path directly, document
        // uris need their id split, and other content uris are queried.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form type:rest. For example, primary:DCIM/a.jpg splits into
            // primary and DCIM/a.jpg, giving <external storage>/DCIM/a.jpg.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                // Only the primary volume is mapped; ids on other volumes give null.
                return null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Example: a media document id image:15 selects the images table and queries
                // _id=15; any type other than image or video is looked up among audio.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                // Returns the uri's last path segment as is, without querying the resolver.
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Asks only for the _data column and reads the first row; an empty cursor or any
            // exception gives null, and the cursor is closed in every case.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        // A null source, which getPath returns for unmapped uris, fails early with false.
        if (srcPath == null) {
            return false;
        }
        try {
            // copyStream closes both streams; an existing destination file is overwritten.
            copyStream(new FileInputStream(srcPath), new FileOutputStream(dstPath));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFileFromGooglePhoto(Context context, String uriString, String dstPath) {
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(uriString));
            // A null stream from the resolver is treated as a failed copy.
            if (in == null) {
                return false;
            }
            copyStream(in, new FileOutputStream(dstPath));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyDirectory(File src, File dst) throws IOException {
        // Directories are recreated at the destination and walked recursively; plain files are
        // copied byte for byte, replacing any existing destination file.
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("Cannot create " + dst);
            }
            String[] children = src.list();
            // list returns null on an I/O error, so an unreadable folder stops the copy with an
            // exception rather than silently copying nothing.
            if (children == null) {
                throw new IOException("Cannot list " + src);
            }
            for (String child : children) {
                copyDirectory(new File(src, child), new File(dst, child));
            }
        } else {
            copyStream(new FileInputStream(src), new FileOutputStream(dst));
        }
    }

    public static void deleteDirectory(File dir) throws IOException {
        // listFiles is null for a plain file or a missing path, so those go straight to the delete
        // below. Children go first because a non-empty folder cannot be deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        // A path that no longer exists counts as deleted, so deleting twice is not an error.
        if (dir.exists() && !dir.delete()) {
            throw new IOException("Cannot delete " + dir);
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KiB chunks until read signals the end of the stream.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed here whether the copy succeeded or threw, so callers pass
            // freshly opened streams and never close them themselves.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                // Close errors are dropped so they cannot hide an exception already thrown by the
                // copy.
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
