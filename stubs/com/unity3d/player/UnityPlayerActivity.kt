// Stand-in for Unity's game activity (the engine is not rebuilt): it shows a plain game screen and
// makes the calls that the game's scripts make at start, and only logs what it hears back.
package com.unity3d.player

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import com.galdemex.kkid.IUserStatusListener
import com.galdemex.kkid.KaleAppManager
import com.galdemex.kkid.UserStatus
import com.mellero.android.privacy.PrivacyManager
import com.mellero.unity.ads.AdsManager

class UnityPlayerActivity : Activity(), AdsManager.IAdsClient, PrivacyManager.IPrivacyClosed, IUserStatusListener {
    val adsManager = AdsManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unity's own UnityPlayerActivity sets its UnityPlayer view as content. This stub sets
        // only this TextView, which becomes the first text TestApp.screen reads.
        val game = TextView(this)
        game.text = "Game"
        game.gravity = Gravity.CENTER
        game.setBackgroundColor(Color.rgb(0x81, 0xD4, 0xFA))
        setContentView(game)

        KaleAppManager.getInstance().changeActivity(this)
        KaleAppManager.getInstance().addUserStatusListener(this)
        PrivacyManager.getInstance().init(this, this, "privacy.html", "protocol.html")
    }

    override fun onPrivacyClosed(acceptPrivacy: Boolean) {
        Log.i(TAG, "privacy closed $acceptPrivacy")
        // Unity's Screen.orientation: 1 is portrait.
        adsManager.init(this, this, acceptPrivacy, false, "android", true, 1, "http://config.example/ads/?")
    }

    override fun onUserStatusChanged(newStatus: UserStatus, oldStatus: UserStatus) = log("user status $oldStatus -> $newStatus")

    override fun OnSplashComplete() = log("OnSplashComplete")

    override fun OnError(error: String) = log("OnError $error")

    override fun OnInterstitialClosed() = log("OnInterstitialClosed")

    override fun OnRewarded() = log("OnRewarded")

    override fun OnPrivacyClosed() = log("OnPrivacyClosed")

    override fun OnAdLoaded(loadedAds: String) = log("OnAdLoaded $loadedAds")

    override fun OnRewardedShow() = log("OnRewardedShow")

    override fun OnInterstitialShow() = log("OnInterstitialShow")

    override fun OnRewardedClosed() = log("OnRewardedClosed")

    private fun log(text: String) {
        Log.i(TAG, text)
    }

    companion object {
        const val TAG = "Game"
    }
}
