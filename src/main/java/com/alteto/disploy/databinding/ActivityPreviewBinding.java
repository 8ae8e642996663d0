/*
 * Gives callers typed, non-null references to the fifteen child views of the activity_preview
 * layout. Among them are a media3 PlayerView, a WebView and a MarqueeTextView alongside plain
 * image and text views. Both inflate overloads end in bind, which checks the ids one by one from
 * compositionRoot to webView. It constructs the binding only if each lookup finds a view, and
 * otherwise throws a NullPointerException naming the first absent id. Instances are immutable, and
 * each refers to exactly one inflated tree.
 */
package com.alteto.disploy.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alteto.disploy.R;
import com.alteto.disploy.utils.MarqueeTextView;

/**
 * ViewBinding for activity_preview.xml
 */
public final class ActivityPreviewBinding implements ViewBinding {

    /**
     * Exposed only through getRoot. It must be a FrameLayout because bind casts the view it
     * receives to that type.
     */
    private final FrameLayout rootView;

    /**
     * Each public field holds a descendant of rootView, found by id in bind and guaranteed
     * non-null there.
     */
    public final FrameLayout compositionRoot;
    public final View dot1;
    public final View dot2;
    public final View dot3;
    public final ImageView imageView;
    public final LinearLayout layoutError;
    public final LinearLayout layoutLoading;
    /**
     * Declared as the media3 PlayerView, so the view under this id in the layout must be that
     * class or a subclass for the lookup cast to succeed.
     */
    public final PlayerView playerView;
    public final View screenOffOverlay;
    public final FrameLayout textBox;
    public final TextView textContent;
    /**
     * Typed as the project's MarqueeTextView rather than TextView, so only a MarqueeTextView under
     * textScroll passes bind.
     */
    public final MarqueeTextView textScroll;
    public final TextView tvErrorMsg;
    public final TextView tvRetryStatus;
    public final WebView webView;

    /**
     * Reachable only from bind. Because many parameters share the type View, FrameLayout or
     * TextView, an argument swap would still compile, so the order must match the field list.
     */
    private ActivityPreviewBinding(
            FrameLayout rootView,
            FrameLayout compositionRoot,
            View dot1,
            View dot2,
            View dot3,
            ImageView imageView,
            LinearLayout layoutError,
            LinearLayout layoutLoading,
            PlayerView playerView,
            View screenOffOverlay,
            FrameLayout textBox,
            TextView textContent,
            MarqueeTextView textScroll,
            TextView tvErrorMsg,
            TextView tvRetryStatus,
            WebView webView) {

        this.rootView = rootView;
        this.compositionRoot = compositionRoot;
        this.dot1 = dot1;
        this.dot2 = dot2;
        this.dot3 = dot3;
        this.imageView = imageView;
        this.layoutError = layoutError;
        this.layoutLoading = layoutLoading;
        this.playerView = playerView;
        this.screenOffOverlay = screenOffOverlay;
        this.textBox = textBox;
        this.textContent = textContent;
        this.textScroll = textScroll;
        this.tvErrorMsg = tvErrorMsg;
        this.tvRetryStatus = tvRetryStatus;
        this.webView = webView;
    }

    /**
     * Returns the FrameLayout that bind was given, typed more narrowly than the View the
     * ViewBinding interface declares.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root is neither attached nor given layout params from a
     * container.
     */
    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent, if given, is passed with attachToRoot false so that the inflater uses it only to
     * create layout params. If attachToParent is true, parent must not be null, or addView throws
     * a NullPointerException.
     */
    @NonNull
    public static ActivityPreviewBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {

        View root = inflater.inflate(R.layout.activity_preview, parent, false);
        // Adding the view here keeps root as the inflated layout; the inflater would otherwise
        // have returned parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Nested checks run in alphabetical id order and stop at the first lookup that yields null.
     * One id variable is reassigned before each lookup, so when the checks fall through it names
     * the view that was not found.
     */
    @SuppressLint("ResourceType")
    @NonNull
    public static ActivityPreviewBinding bind(@NonNull View rootView) {

        int id = R.id.compositionRoot;
        // A view of the wrong class under an id makes the cast throw ClassCastException rather
        // than yielding null, so a type mismatch never reaches the missing-id message.
        FrameLayout compositionRoot = ViewBindings.findChildViewById(rootView, id);
        if (compositionRoot != null) {

            id = R.id.dot1;
            View dot1 = ViewBindings.findChildViewById(rootView, id);
            if (dot1 != null) {

                id = R.id.dot2;
                View dot2 = ViewBindings.findChildViewById(rootView, id);
                if (dot2 != null) {

                    id = R.id.dot3;
                    View dot3 = ViewBindings.findChildViewById(rootView, id);
                    if (dot3 != null) {

                        id = R.id.imageView;
                        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
                        if (imageView != null) {

                            id = R.id.layoutError;
                            LinearLayout layoutError = ViewBindings.findChildViewById(rootView, id);
                            if (layoutError != null) {

                                id = R.id.layoutLoading;
                                LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
                                if (layoutLoading != null) {

                                    id = R.id.playerView;
                                    PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
                                    if (playerView != null) {

                                        id = R.id.screenOffOverlay;
                                        View screenOffOverlay = ViewBindings.findChildViewById(rootView, id);
                                        if (screenOffOverlay != null) {

                                            id = R.id.textBox;
                                            FrameLayout textBox = ViewBindings.findChildViewById(rootView, id);
                                            if (textBox != null) {

                                                id = R.id.textContent;
                                                TextView textContent = ViewBindings.findChildViewById(rootView, id);
                                                if (textContent != null) {

                                                    id = R.id.textScroll;
                                                    MarqueeTextView textScroll = ViewBindings.findChildViewById(rootView, id);
                                                    if (textScroll != null) {

                                                        id = R.id.tvErrorMsg;
                                                        TextView tvErrorMsg = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvErrorMsg != null) {

                                                            id = R.id.tvRetryStatus;
                                                            TextView tvRetryStatus = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvRetryStatus != null) {

                                                                id = R.id.webView;
                                                                WebView webView = ViewBindings.findChildViewById(rootView, id);
                                                                if (webView != null) {

                                                                    // Only reached after all fifteen lookups succeeded.
                                                                    // The cast of rootView throws ClassCastException if
                                                                    // the layout root is not a FrameLayout.
                                                                    return new ActivityPreviewBinding(
                                                                            (FrameLayout) rootView,
                                                                            compositionRoot,
                                                                            dot1,
                                                                            dot2,
                                                                            dot3,
                                                                            imageView,
                                                                            layoutError,
                                                                            layoutLoading,
                                                                            playerView,
                                                                            screenOffOverlay,
                                                                            textBox,
                                                                            textContent,
                                                                            textScroll,
                                                                            tvErrorMsg,
                                                                            tvRetryStatus,
                                                                            webView);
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
                        }
                    }
                }
            }
        }

        // Throw if any ID was not matched
        String missingId = rootView.getResources().getResourceName(id);
        // Example: if webView is the only absent view, the fourteen earlier checks pass, id ends
        // as R.id.webView, and the message ends with a resource name of the form
        // package:id/webView. If imageView and webView were both absent, only imageView would be
        // named, because the walk stops there.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
