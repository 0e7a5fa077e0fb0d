/*
 * Gives typed access to the no-Wi-Fi result layout: a linear layout root with two text views,
 * looked up by id under the root when inflate or bind builds the binding.
 */
package com.example.m149.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.rentenix.liteproxy.R;

/**
 * Binding of res/layout/activity_wifi_fail_report.xml, the no-Wi-Fi result screen.
 */
public final class ActivityWifiFailReportBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView imageView3;
    @NonNull
    public final TextView lottieAnimationView;

    private ActivityWifiFailReportBinding(@NonNull LinearLayout root) {
        this.rootView = root;
        this.imageView3 = root.findViewById(R.id.imageView3);
        // lottieAnimationView is bound as a TextView, so only TextView methods apply to it.
        this.lottieAnimationView = root.findViewById(R.id.lottieAnimationView);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWifiFailReportBinding inflate(@NonNull LayoutInflater inflater) {
        // Created with no parent and unattached, so the caller places getRoot itself.
        return bind(inflater.inflate(R.layout.activity_wifi_fail_report, null, false));
    }

    @NonNull
    public static ActivityWifiFailReportBinding bind(@NonNull View view) {
        return new ActivityWifiFailReportBinding((LinearLayout) view);
    }
}
