/*
 * Sets up ForgotPasswordFragment's two REST collaborators in onCreate, binds emailField and the OK
 * button when the view is created, and moves the two request methods off the main thread. A tap on
 * forgot_button_ok calls the base onClickOk. Both request overrides return at once and run the
 * base body later on a BackgroundExecutor worker. Any Throwable from a worker goes to the default
 * uncaught-exception handler.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evsalix.MediasetRestClient_;
import com.evsalix.R;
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
public final class ForgotPasswordFragment_
    extends com.evsalix.fragment.ForgotPasswordFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only while init_ runs and the base onCreate runs;
        // afterwards the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no root view held, lookups return null instead of searching a destroyed layout.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflates fragment_forgot_password only when the base class supplied no view.
            contentView_ = inflater.inflate(R.layout.fragment_forgot_password, container, false);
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
        // Both collaborators are set before super.onCreate, so the base onCreate can already use
        // them. Each creation builds a new MediasetRestClient_, while the proxy comes from
        // getInstance_.
        mediasetRestClient = new MediasetRestClient_(getActivity());
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ForgotPasswordFragment_.FragmentBuilder_ builder() {
        return new ForgotPasswordFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // emailField is reassigned on every view creation and becomes null if the layout lacks the
        // id.
        emailField = ((EditText) hasViews.findViewById(R.id.forgot_email_field));
        {
            View view = hasViews.findViewById(R.id.forgot_button_ok);
            // A layout without the OK button is skipped rather than failing, which leaves the
            // screen with no submit handler.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ForgotPasswordFragment_.this.onClickOk();
                    }

                }
                );
            }
        }
    }

    @Override
    void sendNewPasswordRequest() {
        // The caller gets control back before the request runs, and the base method body then runs
        // on a worker thread rather than the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ForgotPasswordFragment_.super.sendNewPasswordRequest();
                } catch (Throwable e) {
                    // Catching Throwable rather than Exception sends every failure, errors
                    // included, to the same handler as an uncaught crash on that worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void mediasetSendNewPasswordRequest() {
        // Same hand-off as sendNewPasswordRequest: this returns immediately, and the base body
        // runs later on a BackgroundExecutor worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ForgotPasswordFragment_.super.mediasetSendNewPasswordRequest();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ForgotPasswordFragment_.FragmentBuilder_, ForgotPasswordFragment>
    {


        @Override
        public ForgotPasswordFragment build() {
            ForgotPasswordFragment_ fragment_ = new ForgotPasswordFragment_();
            // Arguments gathered by the builder are set on the new subclass instance before it is
            // returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
