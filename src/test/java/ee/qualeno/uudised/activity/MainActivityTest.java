/*
 * Drives the launcher activity under Robolectric and checks through its shadows what a user would
 * see. The checks cover whether the site shows in the WebView or in a Custom Tab, which URL a
 * newsUrl extra opens, and how back, home and the toolbar's navigation button move through
 * history. They also cover how the notification permission prompt, the first-launch topic
 * subscription and the settings menu item change the shared preferences and the subscribed topic
 * set. Most tests grant POST_NOTIFICATIONS before launching, because until the permission question
 * is answered the activity shows no WebView.
 */
package ee.qualeno.uudised.activity;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import ee.qualeno.uudised.Config;
import ee.qualeno.uudised.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ROOT = Config.WEBVIEW_URL;
    private static final String ARTICLE = ROOT + "article/1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getSubscribedTopics hands back the singleton's live set, not a copy, so this field sees
     * every subscribe and unsubscribe the activity makes. Because the singleton is held
     * statically, the set also outlives each test.
     */
    private final Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
    /**
     * The tests read and seed the activity's push_FCM and didAskPushNotifications flags in this
     * file, opened by name in private mode 0.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("UudisedPrefs", 0);

    @Before
    public void setUp() {
        // Both the topic set and the reachable flag live in the static singleton, so an earlier
        // test's subscriptions or unreachable state would otherwise leak into this one.
        topics.clear();
        FirebaseMessaging.getInstance().setServiceReachable(true);
    }

    /** Starts the launcher activity that the manifest names, as the launcher would. */
    private MainActivity launch(String newsUrl) throws ClassNotFoundException {
        // Resolves the launcher entry from the manifest instead of naming MainActivity, so a
        // manifest that points elsewhere fails here or at the cast below.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (newsUrl != null) {
            intent.putExtra("newsUrl", newsUrl);
        }
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        // Drains work queued on the main thread during setup, so anything the activity posts has
        // run before the assertions look at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    private static Intent startedTab(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Registers a browser that handles https VIEW intents and offers a Custom Tabs service; with
     * both present the tests expect the activity to open a tab instead of its WebView.
     */
    private void installCustomTabsBrowser() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("https");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    @Test
    public void withoutCustomTabsBrowserShowsTheSiteInTheWebView() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        MainActivity activity = launch(null);

        assertNotNull(activity.getSupportActionBar());
        assertEquals(Config.TITLE, ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertTrue(activity.findViewById(R.id.homeButton).hasOnClickListeners());
        WebView wv = activity.findViewById(R.id.webView1);
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(wv.getSettings().getDomStorageEnabled());
        // With no newsUrl extra, the start page is the configured root.
        assertEquals(ROOT, shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void withCustomTabsBrowserOpensTheSiteInACustomTab() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        installCustomTabsBrowser();
        MainActivity activity = launch(null);

        assertNull(activity.findViewById(R.id.webView1));
        // No WebView is inflated in this case; the started intent carries the root URI and the
        // primary color as toolbar color.
        Intent tab = startedTab(activity);
        assertEquals(Uri.parse(ROOT), tab.getData());
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary),
                tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    }

    @Test
    public void notificationArticleOpensAndOtherValuesFallBackToTheRoot() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        assertEquals(ARTICLE, webView(launch(ARTICLE)).getLastLoadedUrl());
        // A newsUrl that is not a site address, here a javascript: URL, is expected to fall back
        // to the root instead of being loaded.
        assertEquals(ROOT, webView(launch("javascript:alert(1)")).getLastLoadedUrl());
        installCustomTabsBrowser();
        // With the Custom Tabs browser installed, the same article extra becomes the tab's data
        // URI.
        assertEquals(Uri.parse(ARTICLE), startedTab(launch(ARTICLE)).getData());
    }

    @Test
    public void browsingStaysInTheWebViewAndHomeStartsAFreshHistory() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        WebView wv = activity.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(wv);
        String link = ROOT + "link";
        // Fires the page-finished callbacks and seeds a one-entry history, so the client is in
        // place before the link is followed.
        shadow.performSuccessfulPageLoadClientCallbacks();
        shadow.pushEntryToHistory(ROOT);

        // Returning true while the link becomes the last loaded URL means the activity loads the
        // link itself rather than letting another app take it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(wv, link));
        assertEquals(link, shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(link);
        // With two history entries, back is expected to call goBack once and keep the activity
        // open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.pushEntryToHistory(link);
        // Home reloads the root; after the looper is drained no back history remains, so the next
        // back press finishes the activity.
        activity.findViewById(R.id.homeButton).performClick();
        assertEquals(ROOT, shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wv.canGoBack());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // The toolbar's home item (its navigation button) goes back and leaves the pushed article.
        MainActivity article = launch(ARTICLE);
        ShadowWebView articleView = webView(article);
        articleView.pushEntryToHistory(ARTICLE);
        articleView.pushEntryToHistory(link);
        Toolbar toolbar = article.findViewById(R.id.my_toolbar);
        // The navigation button has no view id, so the loop clicks each ImageButton child of the
        // toolbar. With the history ARTICLE then link, one goBack is expected, followed by a load
        // of the root.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(1, articleView.getGoBackInvocations());
        assertEquals(ROOT, articleView.getLastLoadedUrl());
    }

    @Test
    public void firstLaunchSubscribesToTheTopicOnceAndShowsAFailure() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        launch(null);
        // A first launch with no stored flag subscribes exactly one topic and stores push_FCM as
        // true.
        assertEquals(Collections.singleton("newsn-EN"), topics);
        assertTrue(prefs.getBoolean("push_FCM", false));

        // With the flag stored as false, a relaunch must not subscribe again.
        prefs.edit().putBoolean("push_FCM", false).commit();
        topics.clear();
        launch(null);
        assertTrue(topics.isEmpty());

        // Cleared preferences make the next launch a first launch again. With the service
        // unreachable, the subscribe task fails and a failure toast is expected.
        prefs.edit().clear().commit();
        FirebaseMessaging.getInstance().setServiceReachable(false);
        launch(null);
        assertEquals(app.getString(R.string.push_notification_subscription_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPermissionIsAskedOnceAndItsAnswerShowsTheContent() throws Exception {
        // Without the permission, the first launch asks for it with request code 1, shows no
        // WebView yet and records that it asked.
        MainActivity activity = launch(null);
        assertNull(activity.findViewById(R.id.webView1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);
        assertTrue(prefs.getBoolean("didAskPushNotifications", false));

        // A denial still brings the content up, so the answer releases the content whatever it is.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(activity.findViewById(R.id.webView1));

        // With didAskPushNotifications now stored, a relaunch skips the request and shows the
        // WebView at once.
        MainActivity later = launch(null);
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertNotNull(later.findViewById(R.id.webView1));
    }

    @Test
    public void menuTurnsPushNotificationsOffAndOn() throws Exception {
        // Seeding the asked flag skips the prompt, so the launch goes straight to the content and
        // its menu.
        prefs.edit().putBoolean("didAskPushNotifications", true).commit();
        MainActivity activity = launch(null);
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();

        // The first tap turns push off: the stored flag becomes false, the topic is removed, and
        // the off icon and off toast appear.
        menu.performIdentifierAction(R.id.settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("push_FCM", true));
        assertTrue(topics.isEmpty());
        assertEquals(R.drawable.outline_notifications_off_white_24,
                shadowOf(menu.findItem(R.id.settings).getIcon()).getCreatedFromResId());
        assertEquals(app.getString(R.string.push_notification_off), ShadowToast.getTextOfLatestToast());

        // The second tap turns push back on. It asks for the permission again with code 1,
        // resubscribes the topic and switches the icon and toast back.
        menu.performIdentifierAction(R.id.settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("push_FCM", false));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(R.drawable.outline_notifications_white_24,
                shadowOf(menu.findItem(R.id.settings).getIcon()).getCreatedFromResId());
        assertEquals(Collections.singleton("newsn-EN"), topics);
        assertEquals(app.getString(R.string.push_notification_on), ShadowToast.getTextOfLatestToast());
    }
}
