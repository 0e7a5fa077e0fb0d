/*
 * Gives typed access to the Wi-Fi security check layout: a linear layout root, one text view and
 * four Lottie animations. Each field is looked up by id under the root when the binding is built,
 * and inflate and bind are the only ways to build one.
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
 * Binding of res/layout/activity_security.xml, the Wi-Fi security check screen.
 */
public final class ActivitySecurityBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView imageView3;
    @NonNull
    public final LottieAnimationView lottie;
    @NonNull
    public final LottieAnimationView lottie1;
    @NonNull
    public final LottieAnimationView lottie2;
    @NonNull
    public final LottieAnimationView lottie3;

    private ActivitySecurityBinding(@NonNull LinearLayout root) {
        this.rootView = root;
        this.imageView3 = root.findViewById(R.id.imageView3);
        // The four animation views have distinct ids, lottie through lottie3, each resolved
        // separately from the same root.
        this.lottie = root.findViewById(R.id.lottie);
        this.lottie1 = root.findViewById(R.id.lottie1);
        this.lottie2 = root.findViewById(R.id.lottie2);
        this.lottie3 = root.findViewById(R.id.lottie3);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySecurityBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_security, null, false));
    }

    @NonNull
    public static ActivitySecurityBinding bind(@NonNull View view) {
        // Only a LinearLayout root is accepted; another view type fails the cast.
        return new ActivitySecurityBinding((LinearLayout) view);
    }
}
