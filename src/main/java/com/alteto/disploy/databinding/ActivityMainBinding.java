/*
 * Gives callers typed, non-null references to the views of the activity_main layout, so they can
 * use fields instead of looking views up. Both inflate overloads end in bind, and a caller with an
 * already inflated tree can call bind directly. bind looks up seventeen child ids in a fixed order
 * and builds an instance only when every one is found. The first id that finds no view stops the
 * build with a NullPointerException naming that id. All references are final, so an instance stays
 * tied to the one view tree it was bound to.
 */
package com.alteto.disploy.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alteto.disploy.R;

/**
 * ViewBinding for activity_main.xml
 *
 * Binds: ivBackground, loading dots, OTP views and error overlay views
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * The root of the bound tree. The cast in bind requires it to be a FrameLayout, and getRoot
     * returns it with that narrower type rather than as a plain View.
     */
    private final FrameLayout rootView;

    /**
     * Every public field is a descendant of rootView found by id in bind. None can be null,
     * because bind throws instead of constructing with a missing view.
     */
    public final TextView btnDismiss;
    public final TextView btnRetry;
    public final LinearLayout cardError;
    /**
     * The three dot views are typed only as View, so bind accepts a view of any class under those
     * ids.
     */
    public final View dot1;
    public final View dot2;
    public final View dot3;
    public final ImageView ivBackground;
    public final ImageView ivErrorIcon;
    public final FrameLayout layoutErrorOverlay;
    public final LinearLayout layoutLoading;
    public final LinearLayout layoutOtp;
    public final LinearLayout layoutOtpContainer;
    public final TextView tvErrorMessage;
    public final TextView tvErrorTitle;
    public final TextView tvExpiry;
    public final TextView tvOtp;
    public final TextView tvRetryStatus;

    /**
     * Private, so instances come only from bind, which has already rejected null views. Several
     * parameters share a type, so swapping two of them would still compile; keep the argument
     * order matched to the fields.
     */
    private ActivityMainBinding(
            FrameLayout rootView,
            TextView btnDismiss,
            TextView btnRetry,
            LinearLayout cardError,
            View dot1,
            View dot2,
            View dot3,
            ImageView ivBackground,
            ImageView ivErrorIcon,
            FrameLayout layoutErrorOverlay,
            LinearLayout layoutLoading,
            LinearLayout layoutOtp,
            LinearLayout layoutOtpContainer,
            TextView tvErrorMessage,
            TextView tvErrorTitle,
            TextView tvExpiry,
            TextView tvOtp,
            TextView tvRetryStatus) {

        this.rootView           = rootView;
        this.btnDismiss         = btnDismiss;
        this.btnRetry           = btnRetry;
        this.cardError          = cardError;
        this.dot1               = dot1;
        this.dot2               = dot2;
        this.dot3               = dot3;
        this.ivBackground       = ivBackground;
        this.ivErrorIcon        = ivErrorIcon;
        this.layoutErrorOverlay = layoutErrorOverlay;
        this.layoutLoading      = layoutLoading;
        this.layoutOtp          = layoutOtp;
        this.layoutOtpContainer = layoutOtpContainer;
        this.tvErrorMessage     = tvErrorMessage;
        this.tvErrorTitle       = tvErrorTitle;
        this.tvExpiry           = tvExpiry;
        this.tvOtp              = tvOtp;
        this.tvRetryStatus      = tvRetryStatus;
    }

    /**
     * Narrows the ViewBinding return type to FrameLayout and returns the same object that bind
     * received.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Without a parent, the inflated root stays detached and gets no layout params generated from
     * a container.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent with attachToRoot false lets the inflater build the root's layout params from
     * parent, while this method keeps control of attaching. When attachToParent is true, parent
     * must be non-null, or addView throws a NullPointerException.
     */
    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {

        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching here, rather than letting the inflater do it, keeps root pointing at the
        // inflated layout itself. With attachToRoot true the inflater would have returned the
        // parent instead.
        if (attachToParent) {
            parent.addView(root);
        }
        // A missing id still surfaces here as a NullPointerException, and by then the view may
        // already have been added to parent.
        return bind(root);
    }

    /**
     * Each lookup runs only inside the success branch of the one before it, from btnDismiss
     * through tvRetryStatus, so the lookups stop at the first miss. The single id variable is
     * overwritten just before each lookup. When a check fails, control falls out of every if with
     * id still holding the id that failed. Even when all children are found, rootView must itself
     * be a FrameLayout, or the constructor cast throws ClassCastException.
     */
    @SuppressLint("ResourceType")
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {

        int id = R.id.btnDismiss;
        // findChildViewById searches beneath rootView, and its generic result is cast to the
        // assigned type. A view of a different class under this id therefore throws
        // ClassCastException instead of returning null.
        TextView btnDismiss = ViewBindings.findChildViewById(rootView, id);
        if (btnDismiss != null) {

            id = R.id.btnRetry;
            TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnRetry != null) {

                id = R.id.cardError;
                LinearLayout cardError = ViewBindings.findChildViewById(rootView, id);
                if (cardError != null) {

                    id = R.id.dot1;
                    View dot1 = ViewBindings.findChildViewById(rootView, id);
                    if (dot1 != null) {

                        id = R.id.dot2;
                        View dot2 = ViewBindings.findChildViewById(rootView, id);
                        if (dot2 != null) {

                            id = R.id.dot3;
                            View dot3 = ViewBindings.findChildViewById(rootView, id);
                            if (dot3 != null) {

                                id = R.id.ivBackground;
                                ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
                                if (ivBackground != null) {

                                    id = R.id.ivErrorIcon;
                                    ImageView ivErrorIcon = ViewBindings.findChildViewById(rootView, id);
                                    if (ivErrorIcon != null) {

                                        id = R.id.layoutErrorOverlay;
                                        FrameLayout layoutErrorOverlay = ViewBindings.findChildViewById(rootView, id);
                                        if (layoutErrorOverlay != null) {

                                            id = R.id.layoutLoading;
                                            LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
                                            if (layoutLoading != null) {

                                                id = R.id.layoutOtp;
                                                LinearLayout layoutOtp = ViewBindings.findChildViewById(rootView, id);
                                                if (layoutOtp != null) {

                                                    id = R.id.layoutOtpContainer;
                                                    LinearLayout layoutOtpContainer = ViewBindings.findChildViewById(rootView, id);
                                                    if (layoutOtpContainer != null) {

                                                        id = R.id.tvErrorMessage;
                                                        TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvErrorMessage != null) {

                                                            id = R.id.tvErrorTitle;
                                                            TextView tvErrorTitle = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvErrorTitle != null) {

                                                                id = R.id.tvExpiry;
                                                                TextView tvExpiry = ViewBindings.findChildViewById(rootView, id);
                                                                if (tvExpiry != null) {

                                                                    id = R.id.tvOtp;
                                                                    TextView tvOtp = ViewBindings.findChildViewById(rootView, id);
                                                                    if (tvOtp != null) {

                                                                        id = R.id.tvRetryStatus;
                                                                        TextView tvRetryStatus = ViewBindings.findChildViewById(rootView, id);
                                                                        if (tvRetryStatus != null) {

                                                                            // Reached only when all seventeen lookups returned a
                                                                            // view.
                                                                            return new ActivityMainBinding(
                                                                                    (FrameLayout) rootView,
                                                                                    btnDismiss, btnRetry, cardError,
                                                                                    dot1, dot2, dot3,
                                                                                    ivBackground, ivErrorIcon,
                                                                                    layoutErrorOverlay, layoutLoading,
                                                                                    layoutOtp, layoutOtpContainer,
                                                                                    tvErrorMessage, tvErrorTitle,
                                                                                    tvExpiry, tvOtp, tvRetryStatus);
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
            }
        }

        // Throw if any ID was not matched
        String missingId = rootView.getResources().getResourceName(id);
        // For example, if dot2 is absent, btnDismiss through dot1 resolve and the dot2 check
        // fails, leaving id equal to R.id.dot2. getResourceName then gives a name of the form
        // package:id/dot2, which is appended to the message. Only that first missing id is
        // reported, even if later ids are also absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
