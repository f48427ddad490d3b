/*
 * Runnable for the UI thread. It covers the whole activity with a white layer and a centred
 * spinner, and stores that layer in manager.loadingView, where other code can take it down.
 */
package ads.sdk.mediation.core;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mellero.unity.ads.AdsManager;

/** Puts the loading view over the game until the splash completes. */
public class SplashRunnable implements Runnable
{
    private final AdsManager manager;

    public SplashRunnable(AdsManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        FrameLayout loading = new FrameLayout(AdsManager.unityActivity);
        loading.setBackgroundColor(Color.WHITE);
        // A clickable layer consumes touches, so the game underneath gets none while the layer is
        // up.
        loading.setClickable(true);
        loading.addView(new ProgressBar(AdsManager.unityActivity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        manager.loadingView = loading;
        // addContentView stacks the layer above the existing content instead of replacing it.
        AdsManager.unityActivity.addContentView(loading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
