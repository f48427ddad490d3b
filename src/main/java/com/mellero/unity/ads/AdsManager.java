/*
 * Connects a game front end to an ad mediation layer. init records the activity and client, counts
 * launches, loads a locally cached config, requests a fresh config over HTTP and starts the
 * splash. Show and banner calls forward to the AdController built from that config, and they
 * return without effect until it reports ready. Events flow back through ActionHandler, which
 * turns named actions into IAdsClient callbacks on the main thread. Most shared state sits in
 * static fields set by init, so the static helpers and the handler need init to have run first.
 */
package com.mellero.unity.ads;

import ads.sdk.mediation.core.AdController;
import ads.sdk.mediation.core.AdsEnvironment;
import ads.sdk.mediation.core.BannerHideTask;
import ads.sdk.mediation.core.BannerPositionTask;
import ads.sdk.mediation.core.CacheAdsTask;
import ads.sdk.mediation.core.ConfigResponseCallback;
import ads.sdk.mediation.core.OrientationDetector;
import ads.sdk.mediation.core.RemoveAdsTask;
import ads.sdk.mediation.core.SplashRunnable;
import ads.sdk.mediation.core.ui.PermissionFragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AdsManager implements LifecycleObserver {
    /**
     * This is a copy of the canTrack flag passed to init, readable without an instance.
     */
    public static boolean canTrace;

    /**
     * init sets this, and ActionHandler uses it to remove the loading view when the splash
     * completes.
     */
    public static AdsManager instance;

    public boolean initialized = false;

    public AdController adController;
    public static Activity unityActivity;

    public IAdsClient client;

    public static ActionHandler adsHandler;

    public boolean isVip;
    public boolean isTest;
    public int orientation;

    public FrameLayout loadingView;

    /**
     * The launch count, read and incremented once per init that gets past the guard.
     */
    public static int playedCount;
    public String platform;

    public boolean configLoaded;

    /**
     * Process-wide lifecycle events update this flag, not the events of one activity alone.
     */
    public boolean inBackground = false;

    /**
     * This is the base of the remote config request. init appends query parameters that each begin
     * with an ampersand.
     */
    public String configBaseUrl = "https://config.example/ads/?";

    public static OrientationCallback orientationCallback;
    public interface OrientationCallback
    {
        void onOrientationChanged();
    }

    public interface PermissionCallback {

    }


    /**
     * Adds a PermissionFragment with no view (container id 0) to the stored activity and passes
     * the names under PermissionNames. It needs unityActivity from init.
     */
    public static void requestPermissions(String[] permissions, PermissionCallback _callback) {

        PermissionFragment permissionFragment = new PermissionFragment();
        permissionFragment.callback = _callback;

        Bundle args = new Bundle();
        args.putStringArray("PermissionNames", permissions);
        permissionFragment.setArguments(args);

        android.app.FragmentManager fm = unityActivity.getFragmentManager();
        android.app.FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(0, permissionFragment);
        transaction.commit();
    }

    /**
     * Carries named actions from any thread to the client on the looper given at construction.
     * Each message holds only a Bundle with an action key and optional extra strings.
     */
    public static class ActionHandler extends Handler {
        public IAdsClient client;

        public ActionHandler(IAdsClient client, Looper looper) {
            super(looper);
            this.client = client;
        }

        public void sendAction(String action) {
            Log.d("AdsUnity", "handler handle action " + action);
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putString("action", action);
            message.setData(data);
            sendMessage(message);
        }

        public void sendError(String error) {
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putString("action", "error");
            data.putString("error", error);
            message.setData(data);
            sendMessage(message);
        }

        public void sendAdLoaded(String loadedAds)
        {
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putString("action", "AdLoaded");
            data.putString("type", loadedAds);
            message.setData(data);
            sendMessage(message);
        }

        /**
         * Actions not listed in the switch are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String action = data.getString("action");
            switch (action) {
                case "SplashComplete":
                    // The loading overlay is removed before the client hears that the splash
                    // ended.
                    instance.removeLoading();
                    client.OnSplashComplete();
                    break;
                case "VideoShow":
                    client.OnRewardedShow();
                    break;
                case "VideoClosed":
                    client.OnRewardedClosed();
                    break;
                case "InterstitialShow":
                    client.OnInterstitialShow();
                    break;
                case "InterstitialClosed":
                    client.OnInterstitialClosed();
                    break;
                case "Reward":
                    client.OnRewarded();
                    break;
                case "PrivacyClosed":
                    client.OnPrivacyClosed();
                    break;
                case "error": {
                    String error = data.getString("error");
                    client.OnError(error);
                    break;
                }
                case "AdLoaded":
                    String loadedAds = data.getString("type");
                    client.OnAdLoaded(loadedAds);
                    break;
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one. After 2 seconds the ready check runs on the UI thread, and the caching task
     * runs only if the controller is ready by then.
     */
    public void cacheAds()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                unityActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (adController.ready)
                        {
                            unityActivity.runOnUiThread(new CacheAdsTask(adController));
                        }
                    }
                });
            }
        }, 2000);
    }

    /**
     * This fires when the whole app leaves the foreground, through the ProcessLifecycleOwner
     * observer added in init.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackground() {
        inBackground = true;
        Log.d("AdsUnity", "app in background");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForeground() {
        inBackground = false;
        Log.d("AdsUnity", "app in foreground");
    }

    /**
     * The callback is kept in a static field and read when the delay ends. If two requests come
     * within a second, both delayed runs call the newer callback.
     */
    public static void requestScreenOrientation(int orientation, OrientationCallback callback)
    {
        orientationCallback = callback;
        unityActivity.setRequestedOrientation(orientation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                unityActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        orientationCallback.onOrientationChanged();
                    }
                });
            }
        }, 1000);
    }

    public boolean isAppBackground()
    {
        return inBackground;
    }

    /**
     * A null or empty configUrl keeps the current base URL. The replacement happens before the
     * guarded init below, so it takes effect even when that init returns early.
     */
    public void init(Activity activity, IAdsClient _client, boolean canTrack, boolean isVip,
                     String platform, boolean isTest, int initialOrientation, String configUrl) {
        if (!TextUtils.isEmpty(configUrl))
        {
            configBaseUrl = configUrl;
        }
        init(activity, _client, canTrack, isVip, platform, isTest, initialOrientation);
    }

    public void init(Activity activity, IAdsClient _client, boolean canTrack, boolean isVip,
                     String platform, boolean isTest, int initialOrientation) {
        // Only the first call does any work. Later calls change nothing, even with another
        // activity or client.
        if (initialized) return;

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        this.isVip = isVip;
        this.platform = platform;
        AdsManager.canTrace = canTrack;

        // The environment is shared and created once. A new orientation detector replaces any
        // earlier one and is enabled only when it reports that it can detect orientation.
        if (AdsEnvironment.instance == null) {
            AdsEnvironment.instance = new AdsEnvironment();
        }
        AdsEnvironment environment = AdsEnvironment.instance;
        environment.orientationDetector = new OrientationDetector(environment, activity);
        if (environment.orientationDetector.canDetectOrientation()) {
            environment.orientationDetector.enable();
        }

        instance = this;
        initialized = true;

        adsHandler = new ActionHandler(_client, Looper.getMainLooper());
        client = _client;
        unityActivity = activity;

        // For example, a stored count of 4 becomes 5 here. commit writes it synchronously before
        // init goes on.
        SharedPreferences sharedPreferences = unityActivity.getSharedPreferences("papo_ads_playcount", Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt("count", 0);
        count += 1;
        playedCount = count;
        sharedPreferences.edit().putInt("count", count).commit();

        this.isTest = isTest;
        orientation = initialOrientation;

        Log.d("AdsUnity", "play count " + count);

        configLoaded = false;

        // A config saved locally is parsed here. If the file cannot be opened, the exception is
        // logged and configLoaded stays false.
        try {
            FileInputStream configStream = unityActivity.openFileInput("adsConfig.txt");
            // The whole file is read in one call, sized by available().
            byte[] bytes = new byte[configStream.available()];
            configStream.read(bytes);
            configStream.close();
            String config = new String(bytes, Charset.forName("utf-8"));
            configLoaded = true;
            adController = AdController.fromConfig(config);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // For example, isTest true, orientation 4 and platform android give
        // &test=true&orientation=landscape&platform=android. Values below 3 select portrait.
        String platformInfo = "";
        if (isTest) {
            platformInfo += "&test=true&orientation=";
            platformInfo += this.orientation < 3 ? "portrait" : "landscape";
        }
        platformInfo += "&platform=";
        platformInfo += this.platform;


        // callTimeout limits the whole request, from connecting to reading the body, to five
        // seconds.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .callTimeout(5, TimeUnit.SECONDS).build();
        String configUrl = configBaseUrl;

        String pkg = null;
        try {
            PackageManager packageManager = unityActivity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(unityActivity.getPackageName(), 0);
            pkg = "&id=" + packageInfo.packageName + "." + packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The random number makes each request URL different.
        configUrl += pkg + "&sdk=1.0.1" + "&_r" + Math.random() + platformInfo;
        Log.d("AdsUnity", "remote url " + configUrl);
        Request request = new Request.Builder().url(configUrl).build();
        Log.d("AdsUnity", "config url " + request.url().toString());
        // The request runs in the background, and ConfigResponseCallback receives this manager.
        httpClient.newCall(request).enqueue(new ConfigResponseCallback(this));

        // If init runs on the UI thread, SplashRunnable runs at once, before the splash decision
        // below. Otherwise it is posted to the UI thread.
        unityActivity.runOnUiThread(new SplashRunnable(this));

        // only a locally cached config decides the splash here
        if (configLoaded) {
            if (adController.ready) {
                adController.showSplash();
            } else {
                // When the controller is not ready, the splash is reported finished through the
                // handler, which also removes the loading view.
                adsHandler.sendAction("SplashComplete");
            }
        }
    }

    /**
     * Each banner call needs a non-null adController, and it does nothing unless the controller is
     * ready and has a banner.
     */
    public void removeBanner() {
        if (adController.ready && adController.banner != null) {
            unityActivity.runOnUiThread(new RemoveAdsTask(adController));
        }
    }

    public void setBannerPosition(int position) {
        if (adController.ready && adController.banner != null) {
            unityActivity.runOnUiThread(new BannerPositionTask(adController, position));
        }
    }

    public void hideBanner(boolean isHide) {
        if (adController.ready && adController.banner != null) {
            unityActivity.runOnUiThread(new BannerHideTask(adController, isHide));
        }
    }

    /**
     * Returns true as soon as any enabled sponsor reports a reward ad, checking in list order.
     */
    public boolean isRewardVideoReady() {
        if (adController.ready) {
            for (AdController.SponsorEntry entry : adController.sponsors) {
                if (entry.enabled && entry.network.hasReward()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isInterstitialReady() {
        if (adController.ready) {
            for (AdController.SponsorEntry entry : adController.sponsors) {
                if (entry.enabled && entry.network.hasInterstitial()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the first enabled sponsor, in list order, that is below its reward share and has a
     * reward ad. If none qualifies, it takes the first enabled sponsor with a reward ad. The total
     * and every sponsor's share are then updated even when no sponsor was found.
     */
    public void showRewardVideo() {
        if (adController.ready) {
            ArrayList<AdController.SponsorEntry> candidates = new ArrayList<>();
            for (AdController.SponsorEntry entry : adController.sponsors) {
                if (entry.enabled) {
                    // sponsors still below their configured share are preferred
                    boolean belowShare = entry.rewardShare < entry.rewardRate
                            || (entry.rewardRate > 0.0 && entry.rewardShare == entry.rewardRate);
                    // For example, share 0.2 with rate 0.3 qualifies, and share 0.3 with rate 0.3
                    // qualifies because the rate is positive. Share 0 with rate 0 does not.
                    if (belowShare && entry.network.hasReward()) {
                        candidates.add(entry);
                    }
                }
            }
            AdController.SponsorEntry selected = null;
            if (candidates.size() <= 0) {
                for (AdController.SponsorEntry entry : adController.sponsors) {
                    if (entry.enabled && entry.network.hasReward()) {
                        selected = entry;
                        break;
                    }
                }
            } else {
                selected = candidates.get(0);
            }
            if (selected != null) {
                // The sponsor's count rises before the ad is shown, so the share update below
                // includes it.
                selected.rewardCount++;
                selected.network.showReward();
            }
            adController.totalRewardCount++;
            for (AdController.SponsorEntry entry : adController.sponsors) {
                // Each sponsor recomputes its reward share against the new total, and then refresh
                // is called on the controller.
                entry.updateReward(adController.totalRewardCount);
            }
            adController.refresh();
        }
    }

    /**
     * Chooses like showRewardVideo, but the interstitial check comes before the share test. The
     * count and show happen in whichever branch finds a sponsor.
     */
    public void showInterstitial() {
        if (adController.ready) {
            ArrayList<AdController.SponsorEntry> candidates = new ArrayList<>();
            for (AdController.SponsorEntry entry : adController.sponsors) {
                if (entry.enabled && entry.network.hasInterstitial()) {
                    // sponsors still below their configured share are preferred
                    boolean belowShare = entry.interstitialShare < entry.interstitialRate
                            || (entry.interstitialRate > 0.0 && entry.interstitialShare == entry.interstitialRate);
                    if (belowShare) {
                        candidates.add(entry);
                    }
                }
            }
            if (candidates.size() == 0) {
                for (AdController.SponsorEntry entry : adController.sponsors) {
                    if (entry.enabled && entry.network.hasInterstitial()) {
                        entry.interstitialCount++;
                        entry.network.showInterstitial();
                        Log.d("AdsSetting", "find interstitial sponsor " + entry.name);
                        break;
                    }
                }
            } else {
                AdController.SponsorEntry entry = candidates.get(0);
                entry.interstitialCount++;
                entry.network.showInterstitial();
                Log.d("AdsSetting", "find interstitial sponsor2 " + entry.name);
            }
            // The total grows even when no sponsor showed an ad.
            adController.totalInterstitialCount++;
            for (AdController.SponsorEntry entry : adController.sponsors) {
                entry.updateInterstitial(adController.totalInterstitialCount);
            }
            adController.refresh();
        }
    }

    /**
     * Runs the same RemoveAdsTask as removeBanner.
     */
    public void removeAds() {
        if (adController.ready && adController.banner != null) {
            unityActivity.runOnUiThread(new RemoveAdsTask(adController));
        }
    }

    /**
     * Counts and share updates happen before the show call. Position and hrw pass straight to the
     * banner's network.
     */
    public void showBanner(int position, float hrw) {
        if (adController.ready && adController.banner != null) {
            Log.d("AdsUnity", "try to show banner " + adController.banner.name);
            adController.banner.bannerCount++;
            adController.totalBannerCount++;
            for (AdController.SponsorEntry entry : adController.sponsors) {
                entry.updateBanner(adController.totalBannerCount);
            }
            adController.refresh();
            adController.banner.network.showBanner(position, hrw);
        }
    }

    /**
     * This runs on the UI thread. The field is cleared after removal, so later calls do nothing,
     * and a non-null loadingView must be attached to a parent.
     */
    public void removeLoading() {
        Log.d("AdsUnity", "Splash complete and remove loading");
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    ViewGroup parent = (ViewGroup) loadingView.getParent();
                    parent.removeView(loadingView);
                    loadingView = null;
                }
            }
        });
    }

    /**
     * All these callbacks arrive on the main thread through ActionHandler, one per action name.
     */
    public interface IAdsClient {
        void OnSplashComplete();

        void OnError(String error);

        void OnInterstitialClosed();

        void OnRewarded();

        void OnPrivacyClosed();

        void OnAdLoaded(String loadedAds);

        void OnRewardedShow();

        void OnInterstitialShow();

        void OnRewardedClosed();
    }
}
