// Stand-in for the ad vendors' SDKs (not rebuilt): a sponsor's network loads at once and reports
// through AdsManager.adsHandler what a vendor reports. A shown ad is used up until the next load.
// The banner is a plain coloured bar, hrw times the screen's width high, at the top (position 0)
// or the bottom (any other position).
package ads.sdk.vendor;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mellero.unity.ads.AdsManager;

public class SponsorNetwork
{
    public final String name;
    private boolean reward;
    private boolean interstitial;
    private View bannerView;

    public SponsorNetwork(String name)
    {
        this.name = name;
    }

    /** Loads what is not loaded yet and reports each kind loaded. */
    public void load()
    {
        if (!reward) {
            reward = true;
            AdsManager.adsHandler.sendAdLoaded(name + ":reward");
        }
        if (!interstitial) {
            interstitial = true;
            AdsManager.adsHandler.sendAdLoaded(name + ":interstitial");
        }
    }

    public boolean hasReward()
    {
        return reward;
    }

    public boolean hasInterstitial()
    {
        return interstitial;
    }

    public void showReward()
    {
        reward = false;
        AdsManager.adsHandler.sendAction("VideoShow");
        AdsManager.adsHandler.sendAction("Reward");
        AdsManager.adsHandler.sendAction("VideoClosed");
    }

    public void showInterstitial()
    {
        interstitial = false;
        AdsManager.adsHandler.sendAction("InterstitialShow");
        AdsManager.adsHandler.sendAction("InterstitialClosed");
    }

    public void showSplash()
    {
        AdsManager.adsHandler.sendAction("SplashComplete");
    }

    public void showBanner(final int position, final float hrw)
    {
        AdsManager.unityActivity.runOnUiThread(() -> {
            if (bannerView == null) {
                bannerView = new View(AdsManager.unityActivity);
                bannerView.setBackgroundColor(Color.rgb(0xFF, 0xA0, 0x00));
            }
            int width = AdsManager.unityActivity.getResources().getDisplayMetrics().widthPixels;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (width * hrw), gravity(position));
            if (bannerView.getParent() == null) {
                AdsManager.unityActivity.addContentView(bannerView, params);
            } else {
                bannerView.setLayoutParams(params);
            }
            bannerView.setVisibility(View.VISIBLE);
        });
    }

    public void setBannerPosition(int position)
    {
        if (bannerView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
            params.gravity = gravity(position);
            bannerView.setLayoutParams(params);
        }
    }

    public void hideBanner(boolean hide)
    {
        if (bannerView != null) {
            bannerView.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    public void removeBanner()
    {
        if (bannerView != null && bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
    }

    private static int gravity(int position)
    {
        return position == 0 ? Gravity.TOP : Gravity.BOTTOM;
    }
}
