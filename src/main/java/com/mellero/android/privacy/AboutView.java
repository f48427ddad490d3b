/*
 * Builds an about panel once per instance, with the app label and version name above a close
 * button. show attaches the panel if it is not already attached. Close detaches it and calls
 * PrivacyManager.onCloseDlg.
 */
package com.mellero.android.privacy;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A panel with the app's label and version name; closing it tells PrivacyManager. */
public class AboutView
{
    private final Activity activity;
    private final LinearLayout root;

    public AboutView(Activity activity)
    {
        this.activity = activity;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);

        String version = "";
        try {
            // Looked up for the app's own package; a NameNotFoundException is swallowed, and the
            // label then shows without a version.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        TextView text = new TextView(activity);
        text.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + "\n" + version);
        text.setTextColor(Color.BLACK);
        root.addView(text);

        Button close = new Button(activity);
        close.setText("关闭");
        close.setOnClickListener(view -> {
            ((ViewGroup) root.getParent()).removeView(root);
            // The panel is detached before notifying, so getParent is null again and a later show
            // can attach the same panel.
            PrivacyManager.getInstance().onCloseDlg();
        });
        root.addView(close);
    }

    public void show()
    {
        // The parent check keeps repeated show calls from stacking or throwing while the panel is
        // up.
        if (root.getParent() == null) {
            activity.addContentView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
