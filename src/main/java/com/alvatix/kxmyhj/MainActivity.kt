/*
 * Hosts the Compose screen and runs three ad placements, loaded in order: interstitial, rewarded
 * video, then banner. The Compose tree receives the view model, the banner container and two
 * callbacks. showRewardAd sets showAnswerAfterAd, and the ad listeners read it to reveal the
 * answer through the view model when a reward video ends or fails, or when an ad fails to load.
 * Closing a reward video leads into showInterstitialAd, and the interstitial and reward ads
 * request a new load once one shows or starts playing.
 */
package com.alvatix.kxmyhj

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.about.AppContent
import theme.AppTheme
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener

class MainActivity : ComponentActivity() {
    /**
     * The activity-scoped delegate creates the view model on its first read.
     */
    private val viewModel: MainViewModel by viewModels()

    /**
     * Both ad objects stay null until their load functions run in onCreate, and every use goes
     * through a safe call.
     */
    private var rewardVideoAd: ATRewardVideoAd? = null
    private var interstitialAd: ATInterstitial? = null
    /**
     * Created on first access, full width with a fixed height of 220 pixels, since layout params
     * are in pixels and not dp. The Compose content receives it, and loadBannerAd puts the banner
     * inside it.
     */
    private val adContainer: FrameLayout by lazy {
        FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 220
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The view model is made before the first composition. One made inside it misses the
        // firstLaunch that init writes from the background, which leaves the banner hidden.
        viewModel
        setContent {
            AppTheme {
                SurfaceContent().Content()
            }
        }

        // The interstitial is created before the reward video, whose close callback may show it.
        loadInterstitialAd()
        loadRewardVideoAd()
        loadBannerAd()
    }

    // 主内容Composables
    private inner class SurfaceContent {
        @Composable
        fun Content() {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(WindowInsets.navigationBars.asPaddingValues()),
            ) {
                RewardControlsContent().Content()
            }
        }

        private inner class RewardControlsContent {
            @Composable
            fun Content() {
                AppContent(
                    viewModel,
                    adContainer,
                    ::showRewardAd,
                    ::tryShowInterstitial
                )
            }

            /**
             * Stores the request in showAnswerAfterAd, where it stays until the next call, for the
             * listeners to read. With a ready video, the ad is shown and its listener reveals the
             * answer later. Otherwise a reload is requested and, for showAnswer = true, the answer
             * is revealed at once. A null rewardVideoAd also takes the else branch, where load
             * does nothing.
             */
            private fun showRewardAd(showAnswer: Boolean) {
                showAnswerAfterAd = showAnswer

                if (rewardVideoAd?.isAdReady == true) {
                    val config = ATShowConfig.Builder().build()
                    rewardVideoAd?.show(this@MainActivity, config)
                } else {
                    rewardVideoAd?.load()
                    if (showAnswerAfterAd) {
                        viewModel.setShowAnswer(true)
                    }
                }
            }

            /**
             * Calls showInterstitialAd only when an ad is ready, so its reload branch is never
             * reached from here and nothing is requested.
             */
            private fun tryShowInterstitial() {
                interstitialAd?.let { ad ->
                    if (ad.isAdReady) showInterstitialAd()
                }
            }
        }
    }

    /**
     * Holds the last value showRewardAd received, so every later failure or end callback acts on
     * the most recent request.
     */
    private var showAnswerAfterAd = false

    // 加载广告
    private fun loadBannerAd() {
        ATBannerView(this).apply {
            setPlacementId("YOUR_BANNER_PLACEMENT_ID")

            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            // The banner gets the full screen width in pixels and wraps its height inside the
            // fixed-height container.
            layoutParams = FrameLayout.LayoutParams(
                screenWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

            adContainer.addView(this)
            adContainer.setBackgroundColor(Color.WHITE)

            // Failure and close hide the whole container, not just the banner.
            setBannerAdListener(object : ATBannerListener {
                override fun onBannerLoaded() {
                }

                override fun onBannerFailed(adError: AdError?) {
                    adContainer.visibility = View.GONE
                }

                override fun onBannerClicked(entity: ATAdInfo?) {
                    // Inside the listener object, parent resolves to the banner through the apply
                    // receiver. A click removes the banner from its parent and hides the
                    // container, so no banner returns for this activity.
                    if (parent != null) {
                        val parent = this@apply.parent as ViewGroup
                        parent.removeView(this@apply)
                        adContainer.visibility = View.GONE
                    }
                }

                override fun onBannerShow(entity: ATAdInfo?) {
                }

                override fun onBannerClose(entity: ATAdInfo?) {
                    adContainer.visibility = View.GONE
                }

                override fun onBannerAutoRefreshed(entity: ATAdInfo?) {
                }

                override fun onBannerAutoRefreshFail(adError: AdError?) {
                }

            })
            // The load starts only after the listener is attached, so its results reach the
            // callbacks above.
            loadAd()
        }
    }

    // 加载插屏广告
    private fun loadInterstitialAd() {
        interstitialAd = ATInterstitial(this, "YOUR_INTERSTITIAL_PLACEMENT_ID").apply {
            setAdListener(object : ATInterstitialListener {
                override fun onInterstitialAdVideoStart(entity: ATAdInfo) {
                }

                override fun onInterstitialAdVideoEnd(entity: ATAdInfo) {
                }

                override fun onInterstitialAdVideoError(adError: AdError?){
                }

                override fun onInterstitialAdLoaded() {
                }

                override fun onInterstitialAdLoadFail(adError: AdError) {
                    // Fires for every failed interstitial load, including the reloads started
                    // elsewhere, and reveals the answer if the last reward request asked for it.
                    if (showAnswerAfterAd) viewModel.setShowAnswer(true)
                }

                override fun onInterstitialAdClicked(entity: ATAdInfo) {
                }

                override fun onInterstitialAdShow(entity: ATAdInfo) {
                    // Requests the next interstitial as soon as one shows.
                    interstitialAd?.load()
                }

                override fun onInterstitialAdClose(entity: ATAdInfo) {
                }
            })
        }
        interstitialAd?.load()
    }

    /// 加载激励视频
    private fun loadRewardVideoAd() {
        rewardVideoAd = ATRewardVideoAd(this, "YOUR_REWARD_VIDEO_PLACEMENT_ID").apply {
            setAdListener(object : ATRewardVideoListener {
                // Reloading at play start lets the next request find a ready ad.
                override fun onRewardedVideoAdPlayStart(entity: ATAdInfo) {
                    rewardVideoAd?.load()
                }

                // A finished video also counts toward the ad total. The interstitial waits for
                // the video to close.
                override fun onRewardedVideoAdPlayEnd(entity: ATAdInfo) {
                    // Counts once per finished video, apart from onReward, which does nothing.
                    viewModel.addAdCount()

                    if (showAnswerAfterAd) viewModel.setShowAnswer(true)
                }

                override fun onRewardedVideoAdPlayFailed(
                    adError: AdError,
                    entity: ATAdInfo
                ) {
                    if (showAnswerAfterAd) viewModel.setShowAnswer(true)
                }

                override fun onRewardedVideoAdLoaded() {
                }

                override fun onRewardedVideoAdFailed(adError: AdError) {
                    // A failed load, including the reload that showRewardAd starts, reveals the
                    // answer again. Setting it true a second time has the same result.
                    if (showAnswerAfterAd) viewModel.setShowAnswer(true)
                }

                override fun onRewardedVideoAdPlayClicked(entity: ATAdInfo) {
                }

                override fun onRewardedVideoAdClosed(entity: ATAdInfo) {
                    // If no interstitial is ready, this only requests one, and no interstitial
                    // follows this close.
                    showInterstitialAd()
                }

                override fun onReward(entity: ATAdInfo) {
                }
            })
        }
        rewardVideoAd?.load()
    }

    // 展示插屏广告
    private fun showInterstitialAd() {
        // Shows a ready interstitial, or else requests a load so that a later call may find one.
        // Nothing happens while interstitialAd is null.
        interstitialAd?.let { ad ->
            if (ad.isAdReady) {
                val config = ATShowConfig.Builder().build()
                ad.show(this, config)
            } else {
                interstitialAd?.load()
            }
        }
    }
}
