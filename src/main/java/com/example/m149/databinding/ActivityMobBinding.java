/*
 * Gives typed access to the views of the connection report layout: a linear layout root holding an
 * ad container, a Lottie animation, a rating area, a flag and several labels. The constructor
 * looks each field up by id under the root once, so the fields stay fixed for the binding's life.
 * inflate creates the tree unattached, and bind wraps an existing one.
 */
package com.example.m149.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.rentenix.liteproxy.R;

/**
 * Binding of res/layout/activity_mob.xml, the connection report screen.
 */
public final class ActivityMobBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final FrameLayout adContainer1;
    @NonNull
    public final TextView boost;
    @NonNull
    public final TextView country;
    @NonNull
    public final TextView down;
    @NonNull
    public final ImageView flag;
    @NonNull
    public final TextView imageView3;
    @NonNull
    public final ImageView imageView4;
    @NonNull
    public final LottieAnimationView lottie;
    @NonNull
    public final TextView netcheck;
    @NonNull
    public final ConstraintLayout rootrating;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView up;

    private ActivityMobBinding(@NonNull LinearLayout root) {
        this.rootView = root;
        // findViewById returns null for an id absent from this tree, so the NonNull marks on these
        // fields hold only if the layout contains every id.
        this.adContainer1 = root.findViewById(R.id.adContainer1);
        this.boost = root.findViewById(R.id.boost);
        this.country = root.findViewById(R.id.country);
        this.down = root.findViewById(R.id.down);
        this.flag = root.findViewById(R.id.flag);
        this.imageView3 = root.findViewById(R.id.imageView3);
        this.imageView4 = root.findViewById(R.id.imageView4);
        this.lottie = root.findViewById(R.id.lottie);
        this.netcheck = root.findViewById(R.id.netcheck);
        this.rootrating = root.findViewById(R.id.rootrating);
        this.title = root.findViewById(R.id.title);
        this.up = root.findViewById(R.id.up);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMobBinding inflate(@NonNull LayoutInflater inflater) {
        // Parent is null and attach is false, so the caller adds the returned root to a window
        // itself.
        return bind(inflater.inflate(R.layout.activity_mob, null, false));
    }

    @NonNull
    public static ActivityMobBinding bind(@NonNull View view) {
        // The cast requires the given view to be the LinearLayout root of this layout; any other
        // view throws ClassCastException.
        return new ActivityMobBinding((LinearLayout) view);
    }
}
