/*
 * Wraps ChangePasswordFragment for the password-change screen. During onCreate, init_ fills
 * restClientProxy and sessionManager from the activity and registers for view callbacks.
 * onViewCreated then binds the profile name, the picture and the three password fields, wires the
 * change_password click to clickChangePassword and calls afterViews. refreshInterface is posted to
 * the main looper, while verifyToken and changePassword each run as a background task, so work in
 * them stays off the UI thread and the refresh always reaches it.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalix.R;
import com.evsalix.model.SessionManager_;
import com.evsalix.rest.RestClientProxy_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the beans, looks up the views, attaches click listeners and moves the
 * annotated methods onto their threads.
 */
public final class ChangePasswordFragment_
    extends com.evsalix.fragment.ChangePasswordFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view searched by findViewById; it is null outside the span from onCreateView to
     * onDestroyView.
     */
    private View contentView_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so only registrations made during this onCreate reach
        // onViewChangedNotifier_.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Guards lookups made while the fragment has no view, returning null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating fragment_change_password, unattached, when the superclass
        // returns no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_change_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both beans take the activity as context; getActivity() is set because a fragment's
        // onCreate follows its attachment.
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
        sessionManager = SessionManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the fields and calls afterViews, only after
        // super.onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChangePasswordFragment_.FragmentBuilder_ builder() {
        return new ChangePasswordFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mProfileName = ((TextView) hasViews.findViewById(R.id.profile_name));
        mProfileImage = ((ImageView) hasViews.findViewById(R.id.profile_picture));
        mCurrentPassword = ((EditText) hasViews.findViewById(R.id.current_password));
        mNewPassword = ((EditText) hasViews.findViewById(R.id.new_password));
        // Each field is null when its id is absent from the inflated layout.
        mConfirmPassword = ((EditText) hasViews.findViewById(R.id.confirm_password));
        {
            View view = hasViews.findViewById(R.id.change_password);
            // The click listener is attached only if the button exists; the button itself is not
            // kept in a field.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ChangePasswordFragment_.this.clickChangePassword();
                    }

                }
                );
            }
        }
        // Called last, so afterViews sees every field bound and the click listener in place; it
        // runs again each time the view is recreated.
        afterViews();
    }

    @Override
    protected void refreshInterface() {
        // Posted even from the main thread, so a refresh requested by a background task is applied
        // on the UI thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ChangePasswordFragment_.super.refreshInterface();
            }

        }
        );
    }

    @Override
    protected void verifyToken(final String token) {
        // The token is captured as final; the call returns before the check runs, and any
        // Throwable is passed to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ChangePasswordFragment_.super.verifyToken(token);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void changePassword(final String newPassword, final String confirmPassword, final String currentPassword) {
        // The three strings are forwarded in the parameter order new, confirm, current, and the
        // caller returns before the superclass method runs on a worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ChangePasswordFragment_.super.changePassword(newPassword, confirmPassword, currentPassword);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ChangePasswordFragment_.FragmentBuilder_, ChangePasswordFragment>
    {


        @Override
        public ChangePasswordFragment build() {
            // Creating the subclass is what makes the injection, view binding and thread changes
            // above take effect.
            ChangePasswordFragment_ fragment_ = new ChangePasswordFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
