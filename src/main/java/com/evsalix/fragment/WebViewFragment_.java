/*
 * Extends WebViewFragment so its web page screen is wired and threaded. onCreateView returns
 * fragment_webview, and onViewChanged binds mWebView and then calls afterViews. checkUrl runs its
 * superclass body on a BackgroundExecutor worker, while loadUrl is queued on the main looper.
 * WebView calls belong on the UI thread, so the URL load is posted while the check runs elsewhere.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsalix.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the beans, looks up the views, attaches click listeners and moves the
 * annotated methods onto their threads.
 */
public final class WebViewFragment_
    extends com.evsalix.fragment.WebViewFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Main-looper handler used by loadUrl so the WebView is driven on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ only registers this fragment, and it must run while this fragment's notifier is
        // current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null outside the view's lifetime rather than throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback layout when the superclass builds no view; not attached to container here.
            contentView_ = inflater.inflate(R.layout.fragment_webview, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Nothing is injected, so registration is the only setup.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mWebView is bound only after the superclass onViewCreated has returned.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static WebViewFragment_.FragmentBuilder_ builder() {
        return new WebViewFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mWebView = ((WebView) hasViews.findViewById(R.id.web_view));
        // Runs right after mWebView is set, so afterViews sees it bound, or null if web_view is
        // absent.
        afterViews();
    }

    @Override
    void loadUrl(final String webUrl) {
        // webUrl is captured and loaded on a later main-loop pass, so a caller on the checkUrl
        // worker may call this directly.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                WebViewFragment_.super.loadUrl(webUrl);
            }

        }
        );
    }

    @Override
    void checkUrl() {
        // Returns immediately; the superclass checkUrl runs on a worker and must reach the WebView
        // only through loadUrl.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    WebViewFragment_.super.checkUrl();
                } catch (Throwable e) {
                    // Failures on the worker go to the default uncaught-exception handler with the
                    // worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<WebViewFragment_.FragmentBuilder_, WebViewFragment>
    {


        @Override
        public WebViewFragment build() {
            // Instantiates the subclass so checkUrl and loadUrl switch threads as above, and
            // attaches the builder's args.
            WebViewFragment_ fragment_ = new WebViewFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
