/*
 * Gives typed access to the running speed test layout: a linear layout root with a text view and a
 * Lottie animation. Each is looked up by id under the root when inflate or bind builds the
 * binding.
 */
package com.example.m149.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.rentenix.liteproxy.R;

/**
 * Binding of res/layout/activity_testspeed.xml, the running speed test screen.
 */
public final class ActivityTestspeedBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView imageView3;
    @NonNull
    public final LottieAnimationView lottie;

    private ActivityTestspeedBinding(@NonNull LinearLayout root) {
        this.rootView = root;
        this.imageView3 = root.findViewById(R.id.imageView3);
        this.lottie = root.findViewById(R.id.lottie);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTestspeedBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_testspeed, null, false));
    }

    @NonNull
    public static ActivityTestspeedBinding bind(@NonNull View view) {
        // The view passed in must be the layout's LinearLayout root; any other type fails the
        // cast.
        return new ActivityTestspeedBinding((LinearLayout) view);
    }
}
