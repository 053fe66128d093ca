/*
 * Splash screen that may show a TopOn splash ad before opening MainActivity. On the first launch
 * it skips the ad entirely. Otherwise every end state of the ad leads to MainActivity: dismissal,
 * load timeout, no fill, or a load that finished late. Two flags make sure the ad is shown only
 * once it has loaded and the activity has resumed, whichever of the two happens last.
 */
package com.alvatix.kxmyhj

import android.content.Context
import androidx.lifecycle.lifecycleScope
import app.core.launchActivity
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashExListener
import com.alvatix.kxmyhj.databinding.ActivitySplashBinding
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity<ActivitySplashBinding>() {
    private var splashAd: ATSplashAd? = null
    private val splashListener = object : ATSplashExListener {
        override fun onAdDismiss(adInfo: ATAdInfo?, splashExtraInfo: ATSplashAdExtraInfo) {
            launchActivity(this@SplashActivity, MainActivity::class.java)
        }

        override fun onAdLoadTimeout() {
            launchActivity(this@SplashActivity, MainActivity::class.java)
        }

        override fun onAdLoaded(isTimeout: Boolean) {
            if (isTimeout) {
                launchActivity(this@SplashActivity, MainActivity::class.java)
            } else {
                // The ad is shown only after onResume has run. If it loads before that, onResume
                // shows it.
                adLoaded = true
                // onResume has already run, so nothing else would show the ad; it is shown here.
                if (isResumed) {
                    splashAd?.show(this@SplashActivity, binding.b)
                }
            }
        }

        override fun onNoAdError(adError: AdError) {
            launchActivity(this@SplashActivity, MainActivity::class.java)
        }

        // These callbacks do nothing, so after a shown ad only onAdDismiss moves on to
        // MainActivity.
        override fun onAdClick(adInfo: ATAdInfo?) {
        }

        override fun onAdShow(adInfo: ATAdInfo?) {
        }

        override fun onDeeplinkCallback(adInfo: ATAdInfo?, isSuccess: Boolean) {
        }

        override fun onDownloadConfirm(
            activity: Context?, adInfo: ATAdInfo?,
            networkConfirmInfo: ATNetworkConfirmInfo?
        ) {
        }
    }

    override fun createBinding(): ActivitySplashBinding {
        return ActivitySplashBinding.inflate(layoutInflater)
    }

    override fun initViews() {
        // 开屏广告
        splashAd = ATSplashAd(
            this,
            "YOUR_TOPON_SPLASH_PLACEMENT_ID",
            splashListener,
            5000
        )

        lifecycleScope.launch {
            val isFirst = DataStoreManager.getInstance()
                .getBoolean("first_launch", true)
            // The flag is read with a default of true, so a missing value counts as a first launch
            // and skips the ad.
            if (isFirst) {
                launchActivity(this@SplashActivity, MainActivity::class.java)
            } else {
                splashAd?.loadAd()
            }
        }
    }

    private var isResumed: Boolean = false
    private var adLoaded: Boolean = false

    override fun onResume() {
        super.onResume()

        // The check on !isResumed limits this to the first resume, so coming back later never
        // shows the ad a second time.
        if (!isResumed && adLoaded) {
            splashAd?.show(this, binding.b)
        }
        isResumed = true
    }
}
