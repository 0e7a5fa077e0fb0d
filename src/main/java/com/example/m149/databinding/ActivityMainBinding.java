/*
 * Holds typed references to the views of the main layout: a drawer layout as root, an included
 * content binding, a text view and a recycler view. bind looks each view up by id in an inflated
 * tree, and inflate builds that tree without a parent.
 */
package com.example.m149.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.rentenix.liteproxy.R;

/**
 * Binding of res/layout/activity_main.xml (the drawer around the main screen); {@link #main} is the
 * binding of the included content_main layout.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;
    @NonNull
    public final DrawerLayout draw;
    @NonNull
    public final ContentMainBinding main;
    @NonNull
    public final TextView back;
    @NonNull
    public final RecyclerView recycle;

    private ActivityMainBinding(@NonNull DrawerLayout root, @NonNull ContentMainBinding main,
                                @NonNull TextView back, @NonNull RecyclerView recycle) {
        this.rootView = root;
        // draw and the private root are the same drawer object, so getRoot and draw return the
        // same view.
        this.draw = root;
        this.main = main;
        this.back = back;
        this.recycle = recycle;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with a null parent and attach false, so the caller must set getRoot as content
        // or add it to a container itself.
        return bind(inflater.inflate(R.layout.activity_main, null, false));
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // The root is cast to DrawerLayout, so any other root type fails here with a
        // ClassCastException. The included layout is bound from the view found under R.id.main.
        return new ActivityMainBinding((DrawerLayout) view,
                ContentMainBinding.bind(view.findViewById(R.id.main)),
                view.findViewById(R.id.back),
                view.findViewById(R.id.recycle));
    }
}
