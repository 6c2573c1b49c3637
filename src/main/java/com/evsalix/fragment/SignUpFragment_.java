/*
 * Extends SignUpFragment so its registration screen works. onCreate supplies the session manager
 * and REST proxy, and onCreateView provides the fragment_sign_up root. onViewCreated leads to
 * onViewChanged, which binds the name, email, password, birth-date and terms views and routes
 * three clicks. signUp runs on a BackgroundExecutor worker with its four strings captured, while
 * signupFailed and presentApp are queued on the main looper, so the outcome reaches the views on
 * the UI thread.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
public final class SignUpFragment_
    extends com.evsalix.fragment.SignUpFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Made current only during onCreate, so the listener registered in init_ lands on this
     * fragment's own notifier and nowhere else.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Posts go to the main looper, whichever thread calls signupFailed or presentApp.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection in init_ precedes super.onCreate so the superclass sees its beans set; the
        // previous notifier is restored once both are done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null whenever no view exists, that is before onCreateView or after
        // onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to container, because the fragment manager attaches the
        // returned root.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sign_up, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the root first means lookups made during or after super.onDestroyView return
        // null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both beans come from getInstance_ with the attached activity, which is always set by the
        // time onCreate runs.
        sessionManager = SessionManager_.getInstance_(getActivity());
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Field binding happens only here, after the superclass onViewCreated, so that method
        // cannot rely on nameField or the other views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SignUpFragment_.FragmentBuilder_ builder() {
        return new SignUpFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        nameField = ((EditText) hasViews.findViewById(R.id.signup_name_field));
        emailField = ((EditText) hasViews.findViewById(R.id.signup_email_field));
        passwordField = ((EditText) hasViews.findViewById(R.id.signup_password_field));
        // birthDateField and termsText are bound as TextView yet also serve as click targets
        // below; any TextView subclass in the layout also passes the cast.
        birthDateField = ((TextView) hasViews.findViewById(R.id.signup_birthdate_field));
        termsText = ((TextView) hasViews.findViewById(R.id.terms_text));
        {
            View view = hasViews.findViewById(R.id.signup_birthdate_field);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignUpFragment_.this.clickOnBirthDate();
                    }

                }
                );
            }
        }
        {
            // The confirm button is not kept in a field; it is looked up only to attach its
            // listener and is skipped when absent.
            View view = hasViews.findViewById(R.id.signup_confirm_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignUpFragment_.this.signUpConfirm();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.terms_text);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignUpFragment_.this.onClickTerms();
                    }

                }
                );
            }
        }
    }

    @Override
    void signupFailed(final Exception e) {
        // The exception is captured in the runnable and delivered later on the UI thread, so a
        // caller on the worker thread returns at once.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SignUpFragment_.super.signupFailed(e);
            }

        }
        );
    }

    @Override
    void presentApp() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SignUpFragment_.super.presentApp();
            }

        }
        );
    }

    @Override
    void signUp(final String name, final String email, final String password, final String birthday) {
        // The arguments are final so the task can capture them; the superclass signUp then runs on
        // a worker, away from the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SignUpFragment_.super.signUp(name, email, password, birthday);
                } catch (Throwable e) {
                    // Errors thrown on the worker go to the default uncaught-exception handler
                    // together with the current thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SignUpFragment_.FragmentBuilder_, SignUpFragment>
    {


        @Override
        public SignUpFragment build() {
            // Builds the subclass so the threading and binding above take effect, then attaches
            // the builder's argument bundle.
            SignUpFragment_ fragment_ = new SignUpFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
