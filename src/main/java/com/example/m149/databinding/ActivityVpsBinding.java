/*
 * Gives typed access to the server list layout: a linear layout root with a banner frame, a
 * recycler view, a loading progress bar, refresh and title labels, flag and check images, and a
 * constraint layout. Every field is resolved by id under the root once, in the constructor.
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
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.rentenix.liteproxy.R;

/**
 * Binding of res/layout/activity_vps.xml, the server list screen.
 */
public final class ActivityVpsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final FrameLayout banner;
    @NonNull
    public final ImageView check;
    @NonNull
    public final ConstraintLayout constraintLayout6;
    @NonNull
    public final ImageView flag;
    @NonNull
    public final TextView imageView6;
    @NonNull
    public final ContentLoadingProgressBar loading;
    @NonNull
    public final RecyclerView recycle;
    @NonNull
    public final TextView refresh;
    @NonNull
    public final TextView title;

    private ActivityVpsBinding(@NonNull LinearLayout root) {
        this.rootView = root;
        this.banner = root.findViewById(R.id.banner);
        this.check = root.findViewById(R.id.check);
        this.constraintLayout6 = root.findViewById(R.id.constraintLayout6);
        this.flag = root.findViewById(R.id.flag);
        this.imageView6 = root.findViewById(R.id.imageView6);
        // loading is a ContentLoadingProgressBar, whose show and hide calls the library delays so
        // the bar does not flash briefly.
        this.loading = root.findViewById(R.id.loading);
        this.recycle = root.findViewById(R.id.recycle);
        this.refresh = root.findViewById(R.id.refresh);
        this.title = root.findViewById(R.id.title);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityVpsBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_vps, null, false));
    }

    @NonNull
    public static ActivityVpsBinding bind(@NonNull View view) {
        // A root of any type other than LinearLayout fails the cast with ClassCastException.
        return new ActivityVpsBinding((LinearLayout) view);
    }
}
