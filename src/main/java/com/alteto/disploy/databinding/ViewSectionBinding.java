/*
 * Binds the ten child views of the view_section layout to typed final fields, covering three dot
 * views, two image views, a loader container, a media3 PlayerView and text views including a
 * MarqueeTextView. The inflate overloads inflate the layout and pass the root to bind. bind finds
 * each id in turn and either builds the binding or throws a NullPointerException naming the first
 * id it could not find.
 */
package com.alteto.disploy.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alteto.disploy.R;
import com.alteto.disploy.utils.MarqueeTextView;

/**
 * ViewBinding for view_section.xml
 */
public final class ViewSectionBinding implements ViewBinding {

    /**
     * Returned by getRoot. bind casts the root to FrameLayout, so the layout root must be one.
     */
    private final FrameLayout rootView;

    /**
     * Every public field refers to a descendant of rootView that bind found; none is ever null.
     */
    public final View secDot1;
    public final View secDot2;
    public final View secDot3;
    public final ImageView sectionHoldFrame;
    public final ImageView sectionImage;
    /**
     * Unlike the dot views, the loader is declared as FrameLayout, so the view under sectionLoader
     * must be a FrameLayout for the lookup cast to succeed.
     */
    public final FrameLayout sectionLoader;
    public final PlayerView sectionPlayer;
    public final TextView sectionText;
    public final FrameLayout sectionTextBox;
    public final MarqueeTextView sectionTextScroll;

    /**
     * Only bind calls this, after checking that every view exists. The argument order must follow
     * the field list, since same-typed arguments could be swapped without a compile error.
     */
    private ViewSectionBinding(
            FrameLayout rootView,
            View secDot1,
            View secDot2,
            View secDot3,
            ImageView sectionHoldFrame,
            ImageView sectionImage,
            FrameLayout sectionLoader,
            PlayerView sectionPlayer,
            TextView sectionText,
            FrameLayout sectionTextBox,
            MarqueeTextView sectionTextScroll) {

        this.rootView = rootView;
        this.secDot1 = secDot1;
        this.secDot2 = secDot2;
        this.secDot3 = secDot3;
        this.sectionHoldFrame = sectionHoldFrame;
        this.sectionImage = sectionImage;
        this.sectionLoader = sectionLoader;
        this.sectionPlayer = sectionPlayer;
        this.sectionText = sectionText;
        this.sectionTextBox = sectionTextBox;
        this.sectionTextScroll = sectionTextScroll;
    }

    /**
     * Narrows the root's type from View to FrameLayout for callers.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewSectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent only supplies layout params during inflation. When attachToParent is true, parent
     * must be non-null, or addView throws a NullPointerException.
     */
    @NonNull
    public static ViewSectionBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {

        View root = inflater.inflate(R.layout.view_section, parent, false);
        // Attaching manually lets the method hand bind the inflated layout root, not the parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups are chained so that each runs only if the previous one found a view, in order from
     * secDot1 to sectionTextScroll. The shared id variable always holds the id currently being
     * checked, and it keeps that value when a check fails.
     */
    @SuppressLint("ResourceType")
    @NonNull
    public static ViewSectionBinding bind(@NonNull View rootView) {

        int id = R.id.secDot1;
        View secDot1 = ViewBindings.findChildViewById(rootView, id);
        if (secDot1 != null) {

            id = R.id.secDot2;
            View secDot2 = ViewBindings.findChildViewById(rootView, id);
            if (secDot2 != null) {

                id = R.id.secDot3;
                View secDot3 = ViewBindings.findChildViewById(rootView, id);
                if (secDot3 != null) {

                    id = R.id.sectionHoldFrame;
                    ImageView sectionHoldFrame = ViewBindings.findChildViewById(rootView, id);
                    if (sectionHoldFrame != null) {

                        id = R.id.sectionImage;
                        ImageView sectionImage = ViewBindings.findChildViewById(rootView, id);
                        if (sectionImage != null) {

                            id = R.id.sectionLoader;
                            FrameLayout sectionLoader = ViewBindings.findChildViewById(rootView, id);
                            if (sectionLoader != null) {

                                id = R.id.sectionPlayer;
                                PlayerView sectionPlayer = ViewBindings.findChildViewById(rootView, id);
                                if (sectionPlayer != null) {

                                    id = R.id.sectionText;
                                    TextView sectionText = ViewBindings.findChildViewById(rootView, id);
                                    if (sectionText != null) {

                                        id = R.id.sectionTextBox;
                                        FrameLayout sectionTextBox = ViewBindings.findChildViewById(rootView, id);
                                        if (sectionTextBox != null) {

                                            id = R.id.sectionTextScroll;
                                            MarqueeTextView sectionTextScroll = ViewBindings.findChildViewById(rootView, id);
                                            // sectionTextScroll must be a MarqueeTextView, or the
                                            // generic cast from findChildViewById throws
                                            // ClassCastException.
                                            if (sectionTextScroll != null) {

                                                // Reached only when all ten views were found.
                                                return new ViewSectionBinding(
                                                        (FrameLayout) rootView,
                                                        secDot1,
                                                        secDot2,
                                                        secDot3,
                                                        sectionHoldFrame,
                                                        sectionImage,
                                                        sectionLoader,
                                                        sectionPlayer,
                                                        sectionText,
                                                        sectionTextBox,
                                                        sectionTextScroll);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Throw if any ID was not matched
        String missingId = rootView.getResources().getResourceName(id);
        // Example: if sectionPlayer is absent, the first six lookups succeed, the seventh returns
        // null, and id still holds R.id.sectionPlayer. The message then carries that id's resource
        // name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
