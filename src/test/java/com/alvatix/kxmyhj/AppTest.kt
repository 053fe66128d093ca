/*
 * Drives the app end to end through AppHost and checks what it shows, what it stores and which ad
 * callbacks fire. The tests seed and read its state directly: current, a zero-based level index,
 * and first_launch in DataStoreManager, and count and goal_time in the ad_watch shared
 * preferences. Ad callbacks are recorded by swapping an ad object's private listener for a proxy.
 * That swap has to happen before the ad answers, so splash spies are set inside launch's block.
 */
package com.alvatix.kxmyhj

import android.content.ClipboardManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import app.core.AppContext
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AppTest {
    private val time = Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")
    private val store get() = DataStoreManager.getInstance()
    /**
     * -9 marks a missing key, apart from any level index such as 0.
     */
    private fun current() = runBlocking { store.getInt("current", -9) }
    private fun firstLaunch() = runBlocking { store.getBoolean("first_launch", true) }
    private fun prefs() = AppContext.appContext.getSharedPreferences("ad_watch", 0)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun AppHost.has(text: String) = text in texts()
    private fun AppHost.starts(text: String) = texts().any { it.startsWith(text) }

    /**
     * Reads a private field by reflection; !! fails at once if the field is still null.
     */
    private fun field(o: Any, name: String): Any =
        o.javaClass.getDeclaredField(name).run { isAccessible = true; get(o)!! }

    /** Records the names of the callbacks that the ad stand-in [ad] makes to the app. */
    private fun spy(ad: Any) = mutableListOf<String>().also { calls ->
        ad.javaClass.getDeclaredField("listener").run {
            isAccessible = true
            // The app's listener is kept and every call is forwarded to it; the proxy implements
            // the field's declared type, so that type must be an interface.
            val real = get(ad)
            set(ad, Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
                calls += m.name
                // Proxy gives null args to no-argument methods such as onInterstitialAdLoaded,
                // hence orEmpty.
                m.invoke(real, *a.orEmpty())
            })
        }
    }

    /**
     * Checks that a link opens its bundled page: the WebView loads the asset, whose first byte is
     * non-zero (read gives -1 when the file is empty), and the unlabeled control returns to the
     * screen showing back.
     */
    private fun web(h: AppHost, link: String, file: String, back: String) {
        h.click(link).until { h.views(WebView::class.java).isNotEmpty() }
        assertEquals("file:///android_asset/$file", shadowOf(h.views(WebView::class.java)[0]).lastLoadedUrl)
        assertTrue(h.app.assets.open(file).use { it.read() } > 0)
        h.clickUnlabeled().waitFor(back)
    }

    @Test
    fun firstLaunchPlayAndRestart() {
        // This id later shows as dev42（点击复制） and is copied to the clipboard.
        Settings.Secure.putString(AppContext.appContext.contentResolver, "android_id", "dev42")
        var splashAd = listOf<String>()
        val h = AppHost().launch { splashAd = spy(field(it, "splashAd")) }
        assertTrue(h.app is MyApplication && AppContext.appContext === h.app)
        h.until { h.activity is MainActivity }
        assertTrue(h.has("其乐无穷") && !h.has("同意"))
        val shown = System.nanoTime()
        val interstitial = spy(field(h.activity!!, "interstitialAd"))
        h.waitFor("同意")
        // Consent must wait at least 0.3 s, that is 300,000,000 ns, after the splash text.
        assertTrue(System.nanoTime() - shown > 300_000_000)
        // No splash ad callback fires on a first launch before consent.
        assertEquals(emptyList<String>(), splashAd)
        web(h, "《用户协议》", "user.html", "同意")
        web(h, "《隐私政策》", "privacy_policy.html", "同意")
        h.click("同意").waitFor("第1关")
        assertFalse(firstLaunch())
        assertEquals(emptyList<ATBannerView>(), h.views(ATBannerView::class.java))

        h.clickUnlabeled()
        assertTrue(h.starts("(1)灯下猜谜是一款益智类"))
        h.click("我知道了").click("icon", 1).waitFor("输入答案")
        assertTrue(h.has("第1关") && h.starts("麻屋子"))
        assertTrue(h.has("视频数量:0/30") && h.has("状态:任务未完成") && h.has("完成时间:任务未完成"))
        val clock = h.texts().first { it.matches(time) }
        h.until { h.texts().any { it.matches(time) && it != clock } }
        h.click("dev42（点击复制）")
        assertEquals("dev42", h.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        h.type("输入答案", "花").click("提交")
        assertEquals("回答错误！", toast())
        assertTrue(h.has("花") && !h.has("输入答案") && h.has("第1关"))
        h.type("花", "花生").click("提交")
        assertEquals("回答正确！", toast())
        // current is zero-based: solving 第1关 stores 1, which shows as 第2关.
        h.until { current() == 1 }.waitFor("第2关").waitFor("输入答案")
        assertTrue(h.starts("千条线"))

        // Hint, answer and video each add one, giving 1, 2, then 3 of 30, and together they show
        // three interstitials.
        h.click("查看提示").waitFor("从天上落下来").waitFor("视频数量:1/30")
        h.click("我知道了").click("查看答案").waitFor("雨").waitFor("视频数量:2/30")
        h.click("我知道了").click("观看视频").waitFor("视频数量:3/30")
        assertFalse(h.has("我知道了"))
        h.until { prefs().getInt("count", 0) == 3 }
        assertEquals(3, interstitial.count { it == "onInterstitialAdShow" })

        h.close()
        var ad = listOf<String>()
        val h2 = AppHost().launch { ad = spy(field(it, "splashAd")) }
        h2.waitFor("第2关")
        assertTrue(ad.containsAll(listOf("onAdLoaded", "onAdShow", "onAdDismiss")) && !h2.has("同意"))
        assertTrue(h2.views(ATBannerView::class.java).single().isShown)
        h2.click("icon", 1).waitFor("视频数量:3/30")
        assertTrue(h2.starts("千条线"))
        h2.close()

        val h3 = AppHost()
        h3.launch { ad = spy(field(it, "splashAd")); h3.until { "onAdLoaded" in ad } } // loaded before onResume
        h3.waitFor("第2关")
        h3.close()
    }

    @Test
    fun refuseClosesTheApp() {
        val h = AppHost().launch().waitFor("拒绝").click("拒绝")
        assertNull(h.activity)
        assertTrue(firstLaunch())
    }

    @Test
    fun lastLevelTaskGoalSettingsAboutAndBanner() {
        // Index 5 is 第6关, the last level, and a count of 29 leaves one video to reach 30/30.
        runBlocking { store.putBoolean("first_launch", false); store.putInt("current", 5) }
        prefs().edit().putInt("count", 29).commit()
        val h = AppHost().launch().waitFor("第6关")
        h.click("icon", 1).waitFor("输入答案").type("输入答案", "告").click("提交").waitFor("恭喜您\n全部通关！")
        // Finishing the last level moves current one past it.
        assertEquals(6, current())
        // goal_time is written when the count reaches 30; the wait is for it to leave the empty
        // default.
        h.click("观看视频").waitFor("视频数量:30/30").until { prefs().getString("goal_time", "") != "" }
        val goal = prefs().getString("goal_time", "")!!
        assertTrue(goal.matches(time) && h.waitFor("完成时间:$goal").has("状态:任务已完成"))
        h.click("icon", 0).until { !h.has("观看视频") }
        assertTrue(h.has("恭喜您\n全部通关！"))

        h.click("icon", 0).click("重置记录").click("取消")
        assertFalse(h.has("确定要重置记录吗？"))
        assertEquals(6, current())
        h.click("重置记录").click("确定")
        assertEquals("重置成功", toast())
        h.until { current() == 0 }
        h.click("关于").waitFor("1.0.0")
        web(h, "《用户协议》", "user.html", "1.0.0")
        web(h, "《隐私政策》", "privacy_policy.html", "1.0.0")
        h.click("icon", 0).waitFor("重置记录").click("icon", 0).waitFor("第1关")

        // The test calls the app's banner listener itself with null arguments, so the app must
        // accept null. Visibility is restored between calls so that failure, close and click are
        // each seen to hide the container, and a click also detaches the banner.
        val banner = h.views(ATBannerView::class.java).single()
        val box = banner.parent as View
        assertTrue(box.isShown)
        val listener = field(banner, "listener") as ATBannerListener
        listener.onBannerFailed(null)
        assertEquals(View.GONE, box.visibility)
        box.visibility = View.VISIBLE
        listener.onBannerClose(null)
        assertEquals(View.GONE, box.visibility)
        box.visibility = View.VISIBLE
        listener.onBannerClicked(null)
        assertTrue(box.visibility == View.GONE && banner.parent == null)
        h.close()
    }
}
