/*
 * Wraps the splash layout, whose root is a frame layout with no views bound by id; the binding
 * only exposes that root through getRoot.
 */
package com.example.m149.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.rentenix.liteproxy.R;

/**
 * Binding of res/layout/activity_start.xml, the splash screen.
 */
public final class ActivityStartBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private ActivityStartBinding(@NonNull FrameLayout root) {
        this.rootView = root;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller sets getRoot as the content
        // itself.
        return bind(inflater.inflate(R.layout.activity_start, null, false));
    }

    @NonNull
    public static ActivityStartBinding bind(@NonNull View view) {
        return new ActivityStartBinding((FrameLayout) view);
    }
}
