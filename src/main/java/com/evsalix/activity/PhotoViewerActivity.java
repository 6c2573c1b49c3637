/*
 * Shows one photo full screen in a zoomable view: the "photoUrl" extra is loaded through the image
 * loader into a PhotoView, with the shared progress dialog shown while loading and dismissed on
 * completion, failure or cancel. The action bar is hidden, and a fade animation is applied when
 * the screen pauses.
 */
package com.evsalix.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evsalix.R;
import com.evsalix.util.BitmapHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import uk.co.senab.photoview.PhotoView;

@EActivity
public class PhotoViewerActivity extends DSActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Replaces the layout that DSActivity.onCreate just set with the photo layout.
        setContentView(R.layout.activity_photo_viewer);

        PhotoView photoView = (PhotoView) findViewById(R.id.photo_view);

        Bundle extras = getIntent().getExtras();

        // Without extras no image is requested and the view stays empty.
        if(extras != null){
            String picUrl = extras.getString("photoUrl");

            // The listener drives the dialog: the start callback shows it, and each of the three
            // ending callbacks dismisses it.
            ImageLoader.getInstance().displayImage(picUrl, photoView, BitmapHelper.defaultDisplayImageOptions(), new ImageLoadingListener()
            {
                @UiThread
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    showProgressDialog();
                }

                @UiThread
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    dismissProgressDialog();
                }

                @UiThread
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    dismissProgressDialog();
                }

                @UiThread
                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    dismissProgressDialog();
                }
            });

        }

       hideActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photo_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed here with no further action; other items get the
            // default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Applies the fade in and fade out animations to the transition under way as this screen
        // leaves the foreground.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
