/*
 * Turns the ads config into one SponsorEntry per sponsor, each with its own SponsorNetwork, and
 * holds the entry that serves the banner. fromConfig fills the list and makes the first banner
 * pick. refresh reloads every enabled sponsor and picks again. showSplash hands the splash to the
 * first enabled sponsor. The banner tasks act on whichever entry banner holds at the moment they
 * run.
 */
package ads.sdk.mediation.core;

import android.util.Log;

import com.mellero.unity.ads.AdsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ads.sdk.vendor.SponsorNetwork;

/**
 * The sponsors from the ads config and how often each has shown. The config is
 * {"sponsors": [{"name", "enabled", "reward", "interstitial", "banner"}]}, the last three being the
 * share of shows each sponsor should get.
 */
public class AdController
{
    public static class SponsorEntry
    {
        public String name;
        public boolean enabled;
        public SponsorNetwork network;
        public double rewardRate, interstitialRate, bannerRate;
        public double rewardShare, interstitialShare, bannerShare;
        public int rewardCount, interstitialCount, bannerCount;

        public void updateReward(int total)
        {
            rewardShare = (double) rewardCount / total;
        }

        public void updateInterstitial(int total)
        {
            interstitialShare = (double) interstitialCount / total;
        }

        public void updateBanner(int total)
        {
            // With total 0 this gives NaN for a count of 0 and Infinity for any other count; a NaN
            // bannerShare fails both tests in pickBanner.
            bannerShare = (double) bannerCount / total;
        }
    }

    public boolean ready;
    public ArrayList<SponsorEntry> sponsors = new ArrayList<>();
    public SponsorEntry banner;
    public int totalRewardCount;
    public int totalInterstitialCount;
    public int totalBannerCount;

    /** A config that cannot be read gives a controller that is not ready. */
    public static AdController fromConfig(String text)
    {
        AdController controller = new AdController();
        try {
            JSONArray list = new JSONObject(text).getJSONArray("sponsors");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                SponsorEntry entry = new SponsorEntry();
                // getString throws when name is absent, which ends the parse; entries added before
                // it stay in sponsors, but ready stays false.
                entry.name = item.getString("name");
                // An absent enabled counts as true and absent rates count as 0; a sponsor with
                // banner rate 0 can only become the banner through the fallback in pickBanner.
                entry.enabled = item.optBoolean("enabled", true);
                entry.rewardRate = item.optDouble("reward", 0);
                entry.interstitialRate = item.optDouble("interstitial", 0);
                entry.bannerRate = item.optDouble("banner", 0);
                entry.network = new SponsorNetwork(entry.name);
                controller.sponsors.add(entry);
            }
            // All shares are still 0 here, so the pick is the first enabled sponsor with a banner
            // rate above 0; with rates 0 and 0.3 the second one is picked.
            controller.pickBanner();
            controller.ready = true;
        } catch (JSONException | NullPointerException e) {
            Log.e("AdsSetting", "bad ads config: " + e.getMessage());
        }
        return controller;
    }

    /** After a show: the sponsors load again what was shown, and the banner sponsor is picked again. */
    public void refresh()
    {
        for (SponsorEntry entry : sponsors) {
            if (entry.enabled) {
                entry.network.load();
            }
        }
        pickBanner();
    }

    /** The first enabled sponsor shows its splash; with none the splash is complete at once. */
    public void showSplash()
    {
        // Only the first enabled sponsor is asked; SplashComplete is sent only when no sponsor is
        // enabled, which includes an empty list.
        for (SponsorEntry entry : sponsors) {
            if (entry.enabled) {
                entry.network.showSplash();
                return;
            }
        }
        AdsManager.adsHandler.sendAction("SplashComplete");
    }

    /** As for rewards: the first enabled sponsor below its share, or else the first enabled one. */
    private void pickBanner()
    {
        // Cleared first, so banner is null when no sponsor is enabled. With rates 0.5 and 0.5 and
        // shares 0.5 and 0.2, the first sponsor still wins through the equality test. With shares
        // 0.6 and 0.2, the second wins.
        banner = null;
        for (SponsorEntry entry : sponsors) {
            if (entry.enabled && (entry.bannerShare < entry.bannerRate
                    || (entry.bannerRate > 0.0 && entry.bannerShare == entry.bannerRate))) {
                banner = entry;
                return;
            }
        }
        for (SponsorEntry entry : sponsors) {
            if (entry.enabled) {
                banner = entry;
                return;
            }
        }
    }
}
