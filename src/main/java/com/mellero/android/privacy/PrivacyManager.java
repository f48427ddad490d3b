/*
 * Shows a privacy consent dialog on first run, stores the user's choice in shared preferences, and
 * reports whether tracking is allowed to a listener one second after any dialog closes. init must
 * be called first, because it sets the listener, the main-thread handler and the activity that
 * every show method uses. The consent dialog, the detail page for the privacy or protocol text and
 * the about view each run on the UI thread and are created once, then reused. When a detail page
 * opened with status 1 closes, the consent dialog is shown again.
 */
package com.mellero.android.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * The one shared instance is the callback for the consent dialog, its close listener and the
 * detail page.
 */
public class PrivacyManager implements ICloseDlgListener, PrivacyDialog.ProtocalDialogCallback, PrivacyDetail.IPrivacyDetailCloseCallback
{
    private static final String KEY = "papo_privacy";
    private static final String PRIVACY = "privacy";
    private static final String AGREED = "agreed";

    public interface IPrivacyClosed
    {
        void onPrivacyClosed(boolean acceptPrivacy);
    }

    private static PrivacyManager instance;
    private PrivacyDetail privacyDetail;
    private PrivacyDialog dialog;
    /**
     * This is the value handed to the listener. It is read when the delayed message runs, so a
     * change made before delivery is what the listener sees.
     */
    private boolean canTrack;

    private WeakReference<Activity> activityWeakReference;
    private IPrivacyClosed listener;
    private String privacyHtmlFile;
    private String protocolHtmlFile;
    private Handler mHandler;

    private AboutView aboutView;

    @Override
    public void onCloseDlg() {
        onPrivacyClosed();
    }

    @Override
    public void okCallback(boolean acceptPrivacy) {
        // A refusal is also stored, as false, and init treats that the same as no answer. The
        // dialog therefore appears again on the next launch.
        canTrack = acceptPrivacy;
        SharedPreferences preferences = activityWeakReference.get().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(PRIVACY, acceptPrivacy).apply();
        onPrivacyClosed();
    }

    @Override
    public void cancelCallback() {
       // Cancelling stores nothing and leaves canTrack unchanged, so the listener gets the value
       // from before the dialog opened.
       onPrivacyClosed();
    }

    /**
     * The detail and protocol pages set this. Status 1 makes their close reopen the consent
     * dialog, and any other status does not.
     */
    private boolean showDialogAgain;
    @Override
    public void onClosed() {
        if (showDialogAgain)
        {
            showPrivacySimple();
        }
    }

    /**
     * The instance is created lazily on the first call, and all callers share it and its state.
     */
    public static PrivacyManager getInstance()
    {
        if (instance == null)
        {
            instance = new PrivacyManager();
        }
        return instance;
    }

    public void init(Activity activity, IPrivacyClosed privacyClosed, String privacyFile, String protocolFile)
    {
        privacyHtmlFile = privacyFile;
        protocolHtmlFile = protocolFile;
        listener = privacyClosed;
        // The handler runs on the main thread, so the listener is called there whatever thread
        // sent message 0.
        mHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0)
                {
                    listener.onPrivacyClosed(canTrack);
                }
            }
        };
        // The flag is reset here so a result from an earlier init is not reported before the
        // stored value is read.
        canTrack = false;

        activityWeakReference = new WeakReference<>(activity);
        SharedPreferences preferences = activity.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Only a stored true skips the dialog. A missing key and a stored refusal both show it.
        boolean agreed = preferences.getBoolean(PRIVACY, false);
        if (!agreed)
        {
            showPrivacySimple();
        }
        else
        {
            canTrack = true;
            onPrivacyClosed();
        }
    }

    private void showPrivacySimple()
    {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built once per activity and reused; touches outside it do not
                // dismiss it, so one of its buttons must be chosen.
                if (dialog == null || dialog.getOwnerActivity() != activityWeakReference.get())
                {
                    dialog = new PrivacyDialog(activityWeakReference.get());
                    dialog.setCallback(PrivacyManager.this);
                    dialog.setCanceledOnTouchOutside(false);
                }
                dialog.show();
            }
        });
    }

    private void onPrivacyClosed()
    {
        Log.d("Privacy", " privacy closed " + canTrack);
        // Message 0 is delivered after 1000 ms. The handler exists only after init, so this must
        // not run before it.
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public void showPrivacy()
    {
        showPrivacyDetail();
    }

    public void setActivity(Activity activity)
    {
        // Later show calls use this activity. The consent dialog is rebuilt when its owner
        // differs, but the about view keeps the activity it was built with.
        activityWeakReference = new WeakReference<>(activity);
    }


    public void showPrivacyDetail(int openStatus) {
        // For example, openStatus 1 sets the flag, so closing this page calls onClosed, which
        // shows the consent dialog again. Passing 0 clears the flag.
        showDialogAgain = openStatus == 1;

        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (privacyDetail == null)
                {
                    privacyDetail = new PrivacyDetail();
                }
                // One PrivacyDetail serves both pages. The tag (privacy or protocol) and the html
                // file decide what it shows.
                privacyDetail.show(activityWeakReference.get(), PrivacyManager.this, PRIVACY, privacyHtmlFile);
            }
        });
    }

    public void showPrivacyDetail() {
        showPrivacyDetail(0);
    }

    public void showProtocol()
    {
        showProtocol(0);
    }

    public void showProtocol(int openStatus)
    {
        showDialogAgain = openStatus == 1;
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (privacyDetail == null)
                {
                    privacyDetail = new PrivacyDetail();
                }
                privacyDetail.show(activityWeakReference.get(), PrivacyManager.this, "protocol", protocolHtmlFile);
            }
        });
    }

    public void showAbout()
    {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (aboutView == null)
                {
                    aboutView = new AboutView(activityWeakReference.get());
                }
                aboutView.show();
            }
        });
    }
}
