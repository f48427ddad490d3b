/*
 * Builds the consent dialog in the constructor: a message whose two linked titles open
 * PrivacyManager pages, plus agree and decline buttons. Links and buttons dismiss the dialog
 * first; buttons then report through the callback. Only a cancel, such as the back key, reaches
 * cancelCallback.
 */
package com.mellero.android.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The consent dialog: the notice with links to the privacy policy and the user agreement, and the
 * agree and decline buttons. The back key cancels it.
 */
public class PrivacyDialog extends Dialog
{
    public interface ProtocalDialogCallback
    {
        void okCallback(boolean acceptPrivacy);

        void cancelCallback();
    }

    /**
     * Must be set with setCallback before a button is tapped or the dialog is cancelled.
     */
    private ProtocalDialogCallback callback;

    public PrivacyDialog(Activity activity)
    {
        super(activity);
        setOwnerActivity(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        root.setBackgroundColor(Color.WHITE);

        SpannableStringBuilder text = new SpannableStringBuilder("感谢使用！请阅读并同意");
        appendLink(text, "《隐私政策》", new Runnable() {
            @Override
            public void run() {
                PrivacyManager.getInstance().showPrivacyDetail(1);
            }
        });
        text.append("和");
        appendLink(text, "《用户协议》", new Runnable() {
            @Override
            public void run() {
                PrivacyManager.getInstance().showProtocol(1);
            }
        });
        text.append("，同意后即可开始游戏。");
        TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(Color.BLACK);
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        root.addView(message);

        root.addView(button(activity, "同意", true));
        root.addView(button(activity, "不同意", false));
        setContentView(root);

        // dismiss does not fire the cancel listener, so the buttons and links never reach
        // cancelCallback.
        setOnCancelListener(dialog -> callback.cancelCallback());
    }

    public void setCallback(ProtocalDialogCallback callback)
    {
        this.callback = callback;
    }

    private void appendLink(SpannableStringBuilder text, String label, final Runnable open)
    {
        // The span covers only the appended label, from its start to the new length.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended afterwards, such as the conjunction,
        // outside the link.
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The page's close brings the dialog back (openStatus 1).
                dismiss();
                open.run();
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private Button button(Activity activity, String label, final boolean accept)
    {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(view -> {
            dismiss();
            // accept is true for the agree button and false for decline; the dialog is already
            // dismissed when the callback runs.
            callback.okCallback(accept);
        });
        return button;
    }
}
