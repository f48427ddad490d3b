/*
 * Handles the config request's answer. A successful body is written to the app's private
 * adsConfig.txt. While manager.configLoaded is false, the answer also builds manager.adController
 * and either starts the splash or skips it. A transport error, a non-success status or an
 * unreadable body each end with SplashComplete.
 */
package ads.sdk.mediation.core;

import android.content.Context;

import com.mellero.unity.ads.AdsManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Keeps the config server's answer as adsConfig.txt for the next init. When init found no cached
 * config, the answer builds the controller and decides the splash.
 */
public class ConfigResponseCallback implements Callback
{
    private final AdsManager manager;

    public ConfigResponseCallback(AdsManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
        // Only an unloaded config needs the fallback; the empty controller has no sponsors and
        // ready is false.
        if (!manager.configLoaded) {
            manager.adController = new AdController();
            AdsManager.adsHandler.sendError("ads config: " + e.getMessage());
            AdsManager.adsHandler.sendAction("SplashComplete");
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        // The body is read in full before close, and the status code can still be read afterwards.
        String config = response.body().string();
        response.close();
        if (!response.isSuccessful()) {
            // Non-success statuses take the same fallback path and are not written to the cache
            // file.
            onFailure(call, new IOException("HTTP " + response.code()));
            return;
        }
        try (FileOutputStream out = AdsManager.unityActivity.openFileOutput("adsConfig.txt", Context.MODE_PRIVATE)) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        if (!manager.configLoaded) {
            manager.adController = AdController.fromConfig(config);
            if (manager.adController.ready) {
                // OkHttp runs this callback off the main thread and the splash touches views, so
                // it is posted to the UI thread.
                AdsManager.unityActivity.runOnUiThread(manager.adController::showSplash);
            } else {
                AdsManager.adsHandler.sendAction("SplashComplete");
            }
        }
    }
}
