/*
 * Binds the view_section_player layout, whose root is itself the PlayerView. No child lookups are
 * done: bind casts the root, and both the root and the sectionPlayer field refer to that one view.
 */
package com.alteto.disploy.databinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import com.alteto.disploy.R;

/**
 * ViewBinding for view_section_player.xml
 */
public final class ViewSectionPlayerBinding implements ViewBinding {

    private final PlayerView rootView;

    /**
     * Always the same object as rootView, because the player is the layout root rather than a
     * child of it.
     */
    public final PlayerView sectionPlayer;

    private ViewSectionPlayerBinding(PlayerView rootView, PlayerView sectionPlayer) {
        this.rootView = rootView;
        this.sectionPlayer = sectionPlayer;
    }

    @NonNull
    @Override
    public PlayerView getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewSectionPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewSectionPlayerBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {

        View root = inflater.inflate(R.layout.view_section_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @SuppressLint("ResourceType")
    @NonNull
    public static ViewSectionPlayerBinding bind(@NonNull View rootView) {
        // Rejects a null root with a NullPointerException whose message is rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // If the layout root is not a PlayerView, this cast throws ClassCastException; no
        // missing-id message applies here.
        PlayerView sectionPlayer = (PlayerView) rootView;
        return new ViewSectionPlayerBinding(sectionPlayer, sectionPlayer);
    }
}
