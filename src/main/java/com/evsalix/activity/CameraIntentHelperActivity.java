/*
 * Gives subclasses two picture sources. startCameraIntent chooses a new file in the app's external
 * pictures folder, keeps its file uri in photoUri and hands the camera a FileProvider uri to write
 * to. startCameraRollImageIntent lets the user pick an image whose content uri is later resolved
 * to a file path. onActivityResult checks the result and request codes, sets photoUri where needed
 * and calls the onPhotoUriFound hook. photoUri is saved and restored with the instance state.
 */
package com.evsalix.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.evsalix.components.DSFileManager;

import java.io.File;

/**
 * Base of the screens that take a picture with the camera app or pick one from the gallery. The
 * picture's file is left in photoUri (a file:// uri) and onPhotoUriFound is called.
 */
public abstract class CameraIntentHelperActivity extends DSActivity {

    /**
     * These codes identify the pickers in onActivityResult; a subclass request that reuses 2 to 4
     * would be taken for one of them.
     */
    protected static final int REQUEST_CODE_CAMERA = 2;
    protected static final int REQUEST_CODE_ROLL_IMAGE = 3;
    protected static final int REQUEST_CODE_ROLL_VIDEO = 4;

    protected Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this activity; the file it writes is known by this uri.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, in which case restoring gives null.
        outState.putParcelable("photoUri", photoUri);
    }

    public void startCameraIntent() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the folder already exists; the result is not needed.
        dir.mkdirs();
        // The millisecond timestamp gives each shot its own name, in the form
        // picture_<millis>.jpg.
        File file = new File(dir, "picture_" + System.currentTimeMillis() + ".jpg");
        // photoUri keeps the plain file uri for this app, while the camera receives the content
        // uri built below.
        photoUri = Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException for a file outside the paths that provider shares.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
        // Lets the camera app write to the content uri for this one request.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    public void startCameraRollImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_ROLL_IMAGE);
    }

    /**
     * Nothing calls this yet (ScenesFragment picks videos itself), so its result is not handled.
     */
    public void startCameraRollVideoIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_CODE_ROLL_VIDEO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result, including cancelled ones, before the checks below.
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel or failure leaves photoUri unchanged; for the camera, that is the planned file,
        // which may not exist.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The camera can return a null data intent when EXTRA_OUTPUT is set, so photoUri, set
        // before the launch or restored, is what points to the picture.
        if (requestCode == REQUEST_CODE_CAMERA && photoUri != null) {
            onPhotoUriFound();
        } else if (requestCode == REQUEST_CODE_ROLL_IMAGE && data != null && data.getData() != null) {
            // getPath turns the picked content uri into a file path. When it returns null, the
            // subclass is not told and only a debug line is logged.
            String path = DSFileManager.getPath(this, data.getData());
            if (path != null) {
                photoUri = Uri.fromFile(new File(path));
                onPhotoUriFound();
            } else {
                logMessage("No file for the picked picture: " + data.getData());
            }
        }
    }

    /**
     * Called when the camera or the gallery has given a picture; photoUri is its file.
     */
    protected void onPhotoUriFound() {
    }

    protected void logMessage(String message) {
        Log.d(getClass().getSimpleName(), message);
    }
}
