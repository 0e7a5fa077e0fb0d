/*
 * Gives typed access to the speed test result layout: a linear layout root with text views such as
 * delay and down, a progress bar, a frame layout, four image views and further labels. The
 * constructor resolves each id under the root once. inflate creates the tree with no parent, and
 * bind wraps an existing root; both go through the private constructor.
 */
package com.example.m149.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.rentenix.liteproxy.R;

/**
 * Binding of res/layout/activity_speed_test_report.xml, the speed test result screen.
 */
public final class ActivitySpeedTestReportBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView delay;
    @NonNull
    public final TextView down;
    @NonNull
    public final FrameLayout frameLayout;
    @NonNull
    public final ImageView imageView11;
    @NonNull
    public final ImageView imageView12;
    @NonNull
    public final ImageView imageView13;
    @NonNull
    public final ImageView imageView14;
    @NonNull
    public final TextView imageView3;
    @NonNull
    public final TextView lottieAnimationView;
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final TextView textView18;
    @NonNull
    public final TextView textView9;

    private ActivitySpeedTestReportBinding(@NonNull LinearLayout root) {
        this.rootView = root;
        // Each lookup returns the first view with that id anywhere in the subtree under the root,
        // so nested views are found as well as direct children.
        this.delay = root.findViewById(R.id.delay);
        this.down = root.findViewById(R.id.down);
        this.frameLayout = root.findViewById(R.id.frameLayout);
        this.imageView11 = root.findViewById(R.id.imageView11);
        this.imageView12 = root.findViewById(R.id.imageView12);
        this.imageView13 = root.findViewById(R.id.imageView13);
        this.imageView14 = root.findViewById(R.id.imageView14);
        this.imageView3 = root.findViewById(R.id.imageView3);
        // lottieAnimationView is a TextView in this binding, not an animation view.
        this.lottieAnimationView = root.findViewById(R.id.lottieAnimationView);
        this.progress = root.findViewById(R.id.progress);
        this.textView18 = root.findViewById(R.id.textView18);
        this.textView9 = root.findViewById(R.id.textView9);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySpeedTestReportBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_speed_test_report, null, false));
    }

    @NonNull
    public static ActivitySpeedTestReportBinding bind(@NonNull View view) {
        // A view that is not a LinearLayout fails the cast before any lookup runs.
        return new ActivitySpeedTestReportBinding((LinearLayout) view);
    }
}
