/*
 * The share state is four strings and a delegate, which the subclass sets before the popup opens.
 * showSharingContextMenu maps item ids 1 to 3 to the three share routes. Facebook reports through
 * the feed dialog's callback and Twitter through twitterShareCompleted on the screen held in the
 * static instance field, while copying the link reports at once. onDestroy clears that static
 * field only if it still refers to this screen.
 */
package com.evsalix.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evsalix.R;
import com.evsalix.Utils;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

import org.androidannotations.annotations.EActivity;

/**
 * Base of the screens that share a story. The caller sets the link, the picture and the texts,
 * then shows the menu under the tapped share button: Facebook (feed dialog), Twitter (through
 * TwitterShareActivity) or copy link. Each outcome is reported to the share delegate.
 */
@EActivity
public abstract class DSShareActivity extends DSActivity implements TwitterShareActivity.TwitterShareActivityDelegate {

    /**
     * The screen that last started a Twitter share. TwitterShareActivity reads it to report back.
     */
    public static DSShareActivity instance;

    /**
     * Item ids are local to this popup; they only need to differ from each other.
     */
    private static final int MENU_FACEBOOK = 1;
    private static final int MENU_TWITTER = 2;
    private static final int MENU_COPY_LINK = 3;

    /**
     * May be null; every reporting path checks it, so a share with no delegate just goes
     * unreported.
     */
    private DSShareActivityDelegate shareDelegate;
    private String shareUrl;
    private String shareImage;
    private String shareFacebookMessage;
    private String shareTwitterMessage;

    public interface DSShareActivityDelegate {
        void shareTwitterCompleted(DSShareActivity dsShareActivity, boolean result);

        void shareFacebookCompleted(DSShareActivity dsShareActivity, boolean result);

        void shareFacebookCancelled(DSShareActivity dsShareActivity, boolean result);

        void copyLinkCompleted(DSShareActivity dsShareActivity, boolean result);
    }

    public void setShareDelegate(DSShareActivityDelegate shareDelegate) {
        this.shareDelegate = shareDelegate;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * URL of the picture shown with the link.
     */
    public void setShareImage(String shareImage) {
        this.shareImage = shareImage;
    }

    public void setShareFecebookMessage(String shareFacebookMessage) {
        this.shareFacebookMessage = shareFacebookMessage;
    }

    public void setShareTwitterMessage(String shareTwitterMessage) {
        this.shareTwitterMessage = shareTwitterMessage;
    }

    public void showSharingContextMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        // All items use Menu.NONE as their order, so they appear in the order they are added.
        popupMenu.getMenu().add(Menu.NONE, MENU_FACEBOOK, Menu.NONE, R.string.share_menu_facebook);
        popupMenu.getMenu().add(Menu.NONE, MENU_TWITTER, Menu.NONE, R.string.share_menu_twitter);
        popupMenu.getMenu().add(Menu.NONE, MENU_COPY_LINK, Menu.NONE, R.string.share_menu_copy_link);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_FACEBOOK:
                        shareOnFacebook();
                        return true;
                    case MENU_TWITTER:
                        shareOnTwitter();
                        return true;
                    case MENU_COPY_LINK:
                        copyLink();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * The feed dialog uses the open Facebook session, or else the app id of the manifest and lets
     * the user log in inside the dialog. A post id means the post was made; closing the dialog
     * without one is a cancel.
     */
    void shareOnFacebook() {
        try {
            // The fields are read when the dialog is built, so setters called while it is open do
            // not change it.
            new WebDialog.FeedDialogBuilder(this)
                    .setLink(shareUrl)
                    .setPicture(shareImage)
                    .setDescription(shareFacebookMessage)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // Checked at completion rather than at start, because the delegate can
                            // be set or cleared while the dialog is open.
                            if (shareDelegate == null) {
                                return;
                            }
                            // There are three outcomes. A post_id means completed with true; no
                            // error, or a cancel exception, means cancelled, reported with false;
                            // any other error means completed with false. For example, when the
                            // user closes the dialog, the error is null and there is no post_id,
                            // so the share counts as cancelled.
                            if (error == null && values != null && values.getString("post_id") != null) {
                                shareDelegate.shareFacebookCompleted(DSShareActivity.this, true);
                            } else if (error == null || error instanceof FacebookOperationCanceledException) {
                                shareDelegate.shareFacebookCancelled(DSShareActivity.this, false);
                            } else {
                                shareDelegate.shareFacebookCompleted(DSShareActivity.this, false);
                            }
                        }
                    })
                    .build()
                    .show();
        } catch (FacebookException e) {
            // No open session and no app id: the dialog cannot be built.
            e.printStackTrace();
            if (shareDelegate != null) {
                // A build failure is reported as a failed Facebook share, not as a cancel.
                shareDelegate.shareFacebookCompleted(this, false);
            }
        }
    }

    void shareOnTwitter() {
        // Set before starting so the Twitter screen can find this one. A later share from another
        // screen replaces it.
        instance = this;
        Intent intent = new Intent(this, TwitterShareActivity_.class);
        // The three values are read now, so setter calls made after this point do not reach the
        // Twitter screen.
        intent.putExtra("shareImage", shareImage);
        intent.putExtra("shareMessage", shareTwitterMessage);
        intent.putExtra("shareUrl", shareUrl);
        startActivity(intent);
    }

    void copyLink() {
        // A null, empty or blank URL is not copied and is reported as false; for example "  "
        // gives false.
        boolean copied = Utils.isValidString(shareUrl);
        if (copied) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The URL serves as both the clip's label and its text.
            clipboard.setPrimaryClip(ClipData.newPlainText(shareUrl, shareUrl));
        }
        if (shareDelegate != null) {
            shareDelegate.copyLinkCompleted(this, copied);
        }
    }

    @Override
    public void twitterShareCompleted(boolean success) {
        // Passes the Twitter result on to the delegate, naming this screen as the one that shared.
        if (shareDelegate != null) {
            shareDelegate.shareTwitterCompleted(this, success);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still refers to this screen, so a newer screen's registration
        // survives when an older screen is destroyed later.
        if (instance == this) {
            instance = null;
        }
    }
}
