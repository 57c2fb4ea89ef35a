/*
 * Wraps the views of the main-screen layout in one object, so callers reach each widget through a
 * typed field instead of repeated lookups. The inflate overloads build the view tree from the
 * layout resource and hand it to bind. Bind finds the eight child views by resource ID, checks
 * that each exists and only then calls the private constructor. A layout missing any of those
 * views fails at bind time with a NullPointerException naming the first absent ID, rather than
 * later when a field is used.
 */
package com.garmevan.accelerator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.garmevan.accelerator.R;

/**
 * ViewBinding class for {@code activity_main.xml}.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the bound tree; bind casts the passed view to this type, so a root of any other
     * class raises ClassCastException there.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Each public field is set once in the constructor, and bind only constructs after every
     * lookup returned non-null, so none of these is ever null.
     */
    @NonNull public final TextView     appSubtitle;
    @NonNull public final TextView     appTitle;
    @NonNull public final MaterialButton connectButton;
    @NonNull public final TextView     latencyText;
    @NonNull public final LinearProgressIndicator progressBar;
    @NonNull public final MaterialCardView statusCard;
    @NonNull public final TextView     statusDetail;
    @NonNull public final TextView     statusTitle;

    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull TextView appSubtitle,
            @NonNull TextView appTitle,
            @NonNull MaterialButton connectButton,
            @NonNull TextView latencyText,
            @NonNull LinearProgressIndicator progressBar,
            @NonNull MaterialCardView statusCard,
            @NonNull TextView statusDetail,
            @NonNull TextView statusTitle) {
        this.rootView         = rootView;
        this.appSubtitle      = appSubtitle;
        this.appTitle         = appTitle;
        this.connectButton    = connectButton;
        this.latencyText      = latencyText;
        this.progressBar      = progressBar;
        this.statusCard       = statusCard;
        this.statusDetail     = statusDetail;
        this.statusTitle      = statusTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() { return rootView; }

    /** Inflates the layout and binds it. */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the inflated root gets no parent layout params and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so inflate returns the layout's own root rather than the
        // parent; attaching is done by hand on the next line.
        View root = inflater.inflate(
                R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so the throw below can still read the ID of the
        // lookup that failed.
        int id;

        // Lookups run in a fixed order, and breaking out at the first null skips the rest; with
        // appTitle and statusTitle both absent, only appTitle is reported.
        missingId: {
            id = R.id.appSubtitle;
            TextView appSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (appSubtitle == null) break missingId;

            id = R.id.appTitle;
            TextView appTitle = ViewBindings.findChildViewById(rootView, id);
            if (appTitle == null) break missingId;

            id = R.id.connectButton;
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) break missingId;

            id = R.id.latencyText;
            TextView latencyText = ViewBindings.findChildViewById(rootView, id);
            if (latencyText == null) break missingId;

            id = R.id.progressBar;
            LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missingId;

            id = R.id.statusCard;
            MaterialCardView statusCard = ViewBindings.findChildViewById(rootView, id);
            if (statusCard == null) break missingId;

            id = R.id.statusDetail;
            TextView statusDetail = ViewBindings.findChildViewById(rootView, id);
            if (statusDetail == null) break missingId;

            id = R.id.statusTitle;
            TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
            if (statusTitle == null) break missingId;

            // Reached only when all eight lookups found their view.
            return new ActivityMainBinding(
                    (ConstraintLayout) rootView,
                    appSubtitle, appTitle, connectButton, latencyText,
                    progressBar, statusCard, statusDetail, statusTitle);
        }
        // getResourceName turns the numeric ID into its resource name for the message.
        throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
