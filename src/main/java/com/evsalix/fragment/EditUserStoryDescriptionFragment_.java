/*
 * Wires EditUserStoryDescriptionFragment into the fragment lifecycle. onCreate registers the
 * fragment for view-change callbacks, and onCreateView keeps the root view. onViewCreated then
 * fires onViewChanged, which binds editText and runs afterViews. The base class does no binding of
 * its own, so instances have to come from builder() for editText to be set.
 */
package com.evsalix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evsalix.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditUserStoryDescriptionFragment_
    extends com.evsalix.fragment.EditUserStoryDescriptionFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this fragment's own one so that init_
        // registers on it. The previous one is put back afterwards so other components are left as
        // they were.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no layout to search, so every
        // lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The layout is inflated only when the base class returned no view. attachToRoot is
            // false because the fragment manager adds the view to the container itself.
            contentView_ = inflater.inflate(R.layout.fragment_edit_user_story_description, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the root view releases the widgets and makes findViewById return null until the
        // next onCreateView.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EditUserStoryDescriptionFragment_.FragmentBuilder_ builder() {
        return new EditUserStoryDescriptionFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs on every view creation, including a view rebuilt from the back stack, so afterViews
        // writes the stored text into each new field.
        editText = ((EditText) hasViews.findViewById(R.id.edit_user_story_description_text));
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EditUserStoryDescriptionFragment_.FragmentBuilder_, EditUserStoryDescriptionFragment>
    {


        @Override
        public EditUserStoryDescriptionFragment build() {
            EditUserStoryDescriptionFragment_ fragment_ = new EditUserStoryDescriptionFragment_();
            // The builder's collected args become the fragment's arguments, and the object
            // returned is always this subclass.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
