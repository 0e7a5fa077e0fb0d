/*
 * Gives typed access to the scrolling main content layout. Under a scroll view root it holds a
 * flag and title, two Lottie animations, a DRChronometer, a bar, and the labels auto, ikev, udp
 * and tcp, each paired with a plain view. It also holds netcheck and boost labels and an ad
 * container. The constructor resolves every id under the root once. bind wraps an existing root,
 * as ActivityMainBinding does for the included layout, and inflate creates one unattached.
 */
package com.example.m149.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.example.m149.ui.view.DRChronometer;
import com.rentenix.liteproxy.R;

/**
 * Binding of res/layout/content_main.xml (a scrolling main screen) included by activity_main.xml.
 */
public final class ContentMainBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final TextView imageView6;
    @NonNull
    public final LinearLayout bar;
    @NonNull
    public final ImageView flag;
    /**
     * circle is held only as a plain View, so anything beyond View methods needs a cast.
     */
    @NonNull
    public final View circle;
    @NonNull
    public final TextView title;
    @NonNull
    public final LottieAnimationView lottie;
    /**
     * textCLock is typed as DRChronometer, so the view under that id must be of that class or the
     * assignment fails at runtime.
     */
    @NonNull
    public final DRChronometer textCLock;
    @NonNull
    public final LottieAnimationView another;
    @NonNull
    public final TextView auto;
    @NonNull
    public final View autob;
    @NonNull
    public final TextView ikev;
    @NonNull
    public final View ikevb;
    @NonNull
    public final TextView udp;
    @NonNull
    public final View udpb;
    @NonNull
    public final TextView tcp;
    @NonNull
    public final View tcpb;
    @NonNull
    public final TextView netcheck;
    @NonNull
    public final TextView boost;
    @NonNull
    public final FrameLayout adContainer;

    private ContentMainBinding(@NonNull ScrollView root) {
        this.rootView = root;
        imageView6 = root.findViewById(R.id.imageView6);
        bar = root.findViewById(R.id.bar);
        flag = root.findViewById(R.id.flag);
        circle = root.findViewById(R.id.circle);
        title = root.findViewById(R.id.title);
        lottie = root.findViewById(R.id.lottie);
        textCLock = root.findViewById(R.id.textCLock);
        another = root.findViewById(R.id.another);
        // Each label here is followed by a matching plain View whose name adds a b, and each is
        // looked up separately.
        auto = root.findViewById(R.id.auto);
        autob = root.findViewById(R.id.autob);
        ikev = root.findViewById(R.id.ikev);
        ikevb = root.findViewById(R.id.ikevb);
        udp = root.findViewById(R.id.udp);
        udpb = root.findViewById(R.id.udpb);
        tcp = root.findViewById(R.id.tcp);
        tcpb = root.findViewById(R.id.tcpb);
        netcheck = root.findViewById(R.id.netcheck);
        boost = root.findViewById(R.id.boost);
        adContainer = root.findViewById(R.id.adContainer);
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.content_main, null, false));
    }

    @NonNull
    public static ContentMainBinding bind(@NonNull View view) {
        // The view must be the ScrollView root. ActivityMainBinding passes the view found under
        // R.id.main, so that view must be the ScrollView itself.
        return new ContentMainBinding((ScrollView) view);
    }
}
