package ads.download;

/**
 * Support ad type:
 * - Banner
 * - Splash Ad
 * - Reward Ad
 * - Native Ad
 * - Interstitial Ad
 */
public enum AdType {
    /**
     * ordinal() follows this declaration order, not the list in the comment above.
     */
    Banner, RewardedAd, SplashAd, NativeFeedAd, InterstitialAd
}
