/*
 * Extends SignInFragment with the wiring its sign-in screen needs. onCreate supplies the REST
 * client, session manager and proxy before the superclass runs. onCreateView keeps one root view,
 * and onViewCreated triggers onViewChanged, which binds the two text fields and two buttons and
 * routes their clicks. authenticate is pushed to a background worker, while loginFailed and
 * presentApp are queued on the main thread, so credentials are checked off the UI thread and the
 * results reach the views on it. Instances come from builder().
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evsalix.MediasetRestClient_;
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
public final class SignInFragment_
    extends com.evsalix.fragment.SignInFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Belongs to this instance alone; onCreate makes it the current notifier only while init_
     * registers this fragment, so the notify in onViewCreated reaches this fragment and no other.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Tied to the main looper, so anything posted here runs on the UI thread whatever thread
     * posted it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in before init_ and restored after super.onCreate, so any other notifier that
        // was current is put back afterwards; init_ runs first so the injected fields are already
        // set when the superclass onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // contentView_ is null before onCreateView and after onDestroyView, so lookups outside the
        // view's lifetime return null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the superclass builds no view; attachToRoot is false because the
            // fragment manager adds the returned view to container itself.
            contentView_ = inflater.inflate(R.layout.fragment_sign_in, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared so findViewById stops reaching the destroyed hierarchy and the fragment holds no
        // reference to it.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity is available here because a fragment is attached before onCreate; the client
        // is constructed anew on every onCreate, while the session manager and proxy come from
        // getInstance_.
        mediasetRestClient = new MediasetRestClient_(getActivity());
        sessionManager = SessionManager_.getInstance_(getActivity());
        restClientProxy = RestClientProxy_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass onViewCreated, so the view fields are still null inside it;
        // this call is what fills them through onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SignInFragment_.FragmentBuilder_ builder() {
        return new SignInFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id yields null and the cast still passes, but a view of another type under
        // that id throws ClassCastException here.
        usernameText = ((EditText) hasViews.findViewById(R.id.signin_email));
        passwordText = ((EditText) hasViews.findViewById(R.id.signin_password));
        signInButton = ((Button) hasViews.findViewById(R.id.sign_in_button));
        forgotPasswordButton = ((Button) hasViews.findViewById(R.id.forgot_password_button));
        {
            View view = hasViews.findViewById(R.id.sign_in_button);
            // The listener is attached only when the id is present in the layout.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignInFragment_.this.clickOnSignIn();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.forgot_password_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SignInFragment_.this.clickOnForgotPassword();
                    }

                }
                );
            }
        }
    }

    @Override
    void loginFailed() {
        // Queued rather than run inline, even when called on the main thread, so the superclass
        // body runs on a later loop pass and the caller returns at once.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SignInFragment_.super.loginFailed();
            }

        }
        );
    }

    @Override
    void presentApp() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SignInFragment_.super.presentApp();
            }

        }
        );
    }

    @Override
    void authenticate(final String username, final String password) {
        // Returns immediately; the superclass authenticate runs on a BackgroundExecutor worker and
        // must not touch views directly, which is why loginFailed and presentApp post to handler_.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SignInFragment_.super.authenticate(username, password);
                } catch (Throwable e) {
                    // A failure on the worker is handed to the default uncaught-exception handler
                    // with the worker thread, rather than being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SignInFragment_.FragmentBuilder_, SignInFragment>
    {


        @Override
        public SignInFragment build() {
            // The subclass is what gets created, so the overrides above apply even though the
            // return type is SignInFragment; args carries whatever the builder collected.
            SignInFragment_ fragment_ = new SignInFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
