package app.about

import android.widget.FrameLayout

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.alvatix.kxmyhj.MainActivity
import com.alvatix.kxmyhj.MainViewModel
import com.alvatix.kxmyhj.R

/**
 * Navigation routes
 */
private object Routes {
    const val SPLASH = "plash"
    /**
     * WEB_VIEW and webViewRoute must keep the same "webView/" prefix, because the argument fills
     * only the single path segment after it.
     */
    const val WEB_VIEW = "webView/{fileName}"
    fun webViewRoute(fileName: String) = "webView/$fileName"
    const val HOME = "home"
    const val PLAY = "play"
    const val SETTING = "setting"
    const val ABOUT = "about"
}

/**
 * Main app content: background image, navigation host and banner.
 */
@Composable
fun AppContent(
    model: MainViewModel,
    bannerView: FrameLayout,
    showRewardAd: (Boolean) -> Unit,
    showInsertAd: () -> Unit
) {
    // Initialize navigation controller
    val navController = rememberNavController()
    // The onDismiss callback casts this context to MainActivity, so AppContent must be hosted
    // directly by MainActivity or the cast throws.
    val context = LocalContext.current
    val isDialogShown = model.isDialogShown.value
    showTextDialog(
        show = isDialogShown,
        onSure = { (context as MainActivity).finish() },
        content = "您的设备存在风险，无法继续使用！"
    )
    // Main Box to hold background image and content
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Background image stretched to fill the screen
        Image(
            painter = painterResource(id = R.mipmap.mipmapRes2),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // Main Column layout for vertical arrangement
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Navigation host for routing between composables
            NavHost(
                navController = navController,
                startDestination = Routes.SPLASH,
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f),
                enterTransition = {
                    // Slide in towards the left
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(300)
                    )
                },
                exitTransition = {
                    // Slide out towards the left
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(300)
                    )
                },
                popEnterTransition = {
                    // Slide in towards the right
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(300)
                    )
                },
                popExitTransition = {
                    // Slide out towards the right
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(300)
                    )
                },
                builder = {
                    buildNavGraph(model, navController, showRewardAd, this)
                }
            )

            // The banner stays hidden while firstLaunch is true. When it is shown, the NavHost's
            // weight(1f) gives the banner its wrapped height and gives the screens the rest.
            if (!model.firstLaunch.value) {
                // The factory returns the same bannerView instance every time, and a View can have
                // only one parent, so it must not be attached anywhere else.
                AndroidView(
                    factory = { context -> bannerView },
                    modifier = Modifier.fillMaxWidth().wrapContentHeight()
                )
            }
        }
    }
}



/**
 * Navigates back in the navigation stack
 */
fun NavHostController.navigateBack(): Boolean {
   // This returns false when there is nothing left to pop.
   return popBackStack()
}

/**
 * Navigates to a route, removing current route from backstack
 */
fun NavHostController.finishTo(dest: String) {
    // Popping the current route inclusively means leaving the splash screen for HOME leaves HOME
    // alone on the stack, so back from HOME exits the graph.
    navigate(dest) {
        // Remove current screen from backstack
        currentDestination?.route?.let { currentRoute ->
            popUpTo(currentRoute) { inclusive = true }
            // If there is no current destination, neither popUpTo nor launchSingleTop is applied,
            // and this is a plain navigate.
            launchSingleTop = true
        }
    }
}

/**
 * Navigates to a route with restore state and single top behavior
 */
fun NavHostController.navigateSingleTop(dest: String) {
    // launchSingleTop stops a repeated tap from stacking a second copy of a screen that is already
    // on top.
    navigate(dest) {
        launchSingleTop = true
        // restoreState only has an effect if an earlier pop saved state for this destination, and
        // none of the calls here save state.
        restoreState = true
    }
}
private fun buildNavGraph(
    model: MainViewModel,
    navController: NavHostController,
        showRewardAd: (Boolean) -> Unit,
         navGraphBuilder: NavGraphBuilder
) = navGraphBuilder.apply {
    composable(Routes.SPLASH) {
        // Splash screen with navigation callbacks
        SplashScreen(model,
            onNext = { navController.finishTo(Routes.HOME) },
            viewPrivacyPolicy =  { navController.navigateSingleTop(Routes.webViewRoute("privacy_policy.html")) },
            viewUserAgreement =  { navController.navigateSingleTop(Routes.webViewRoute("user.html")) },
        )
    }
    composable(Routes.WEB_VIEW) { backStackEntry ->
        // WebPage screen with file name argument and back navigation callback
        val fileName = backStackEntry.arguments?.getString("fileName")!!
        WebViewScreen.WebPage(fileName = fileName, onBack = {navController.navigateBack()})
    }
    composable(Routes.HOME){
        HomeScreen(model,
            toSetting = {navController.navigateSingleTop(Routes.SETTING)},
            toPlay = {navController.navigateSingleTop(Routes.PLAY)})
    }
    composable(Routes.PLAY) {
        RiddleScreen(model,
              showRewardAd,
            onBack = {navController.navigateBack()})
    }
    composable(Routes.SETTING) {
        SettingScreen(model,
            onBack = {navController.navigateBack()},
            toAbout = {navController.navigateSingleTop(Routes.ABOUT)})
    }
    composable(Routes.ABOUT) {
        AboutScreen(
            onBack = {
                // Only pop while the about screen is still the current destination
                val currentRoute = navController.currentDestination?.route
                if (currentRoute == Routes.ABOUT) {
                    // A second tap during the 300 ms pop transition finds SETTING already current,
                    // so the guard stops it from popping SETTING too.
                    navController.navigateBack()
                }
            },
            viewPrivacyPolicy = { navController.navigateSingleTop(Routes.webViewRoute("privacy_policy.html")) },
            viewUserAgreement = { navController.navigateSingleTop(Routes.webViewRoute("user.html")) }
        )
    }
}
