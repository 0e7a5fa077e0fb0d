/*
 * Gives typed access to the Wi-Fi check result layout: a linear layout root with six text views,
 * among them wifiName, wifiIp, mac and sign. All are looked up by id under the root once, when
 * bind builds the binding.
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
 * Binding of res/layout/activity_security_report.xml, the Wi-Fi check result screen.
 */
public final class ActivitySecurityReportBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView imageView3;
    @NonNull
    public final TextView lottieAnimationView;
    @NonNull
    public final TextView mac;
    @NonNull
    public final TextView sign;
    @NonNull
    public final TextView wifiIp;
    @NonNull
    public final TextView wifiName;

    private ActivitySecurityReportBinding(@NonNull LinearLayout root) {
        this.rootView = root;
        this.imageView3 = root.findViewById(R.id.imageView3);
        // lottieAnimationView is bound as a TextView here, so TextView methods apply to it, not
        // Lottie ones.
        this.lottieAnimationView = root.findViewById(R.id.lottieAnimationView);
        this.mac = root.findViewById(R.id.mac);
        this.sign = root.findViewById(R.id.sign);
        this.wifiIp = root.findViewById(R.id.wifiIp);
        this.wifiName = root.findViewById(R.id.wifiName);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySecurityReportBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated without a parent and unattached, so the caller places getRoot itself.
        return bind(inflater.inflate(R.layout.activity_security_report, null, false));
    }

    @NonNull
    public static ActivitySecurityReportBinding bind(@NonNull View view) {
        return new ActivitySecurityReportBinding((LinearLayout) view);
    }
}
