/*
 * show builds a new page on every call: a white clickable column with a title, a close button and
 * a WebView filling the rest. The column is attached over the activity's content.
 */
package com.mellero.android.privacy;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A full-screen page with a title and an HTML file from the app's assets, and a close button. */
public class PrivacyDetail
{
    public interface IPrivacyDetailCloseCallback
    {
        void onClosed();
    }

    public void show(Activity activity, final IPrivacyDetailCloseCallback callback, String name, String file)
    {
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);

        TextView title = new TextView(activity);
        title.setText(name);
        title.setTextColor(Color.BLACK);
        root.addView(title);

        Button close = new Button(activity);
        close.setText("关闭");
        // callback must not be null; it runs after the page has been detached.
        close.setOnClickListener(view -> {
            ((ViewGroup) root.getParent()).removeView(root);
            callback.onClosed();
        });
        root.addView(close);

        WebView webView = new WebView(activity);
        // Height 0 with weight 1 gives the WebView all the height left after the title and the
        // button.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // file is a path relative to the app's assets folder.
        webView.loadUrl("file:///android_asset/" + file);

        activity.addContentView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
