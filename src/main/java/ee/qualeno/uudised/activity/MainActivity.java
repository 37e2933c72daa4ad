/*
 * Shows the news site either in a browser Custom Tab or, when no installed browser supports Custom
 * Tabs, in an embedded WebView with its own toolbar. A URL passed in the launch intent's "newsUrl"
 * extra, which the push service sets, replaces the start page once. On creation it subscribes to
 * the push topic on first run, and on start it asks once for notification permission on API 33+.
 * The page is shown only after that request's result arrives, unless permission is already
 * granted, was asked before, or the device is older. The "UudisedPrefs" preferences hold both the
 * asked flag and the push on/off flag that the menu toggles.
 */
package ee.qualeno.uudised.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.google.firebase.messaging.FirebaseMessaging;

import ee.qualeno.uudised.Config;
import ee.qualeno.uudised.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    /**
     * Start page, used when no pushed URL is pending and by both home controls.
     */
    private final String webViewUrl = Config.WEBVIEW_URL;
    /**
     * Set only in the WebView path and stays null with a Custom Tab, which is what onResume checks
     * before adding Back handling.
     */
    protected WebView wv;
    /**
     * prefs and editor are assigned in subscribeToNotificationsTopic, which runs in onCreate
     * before any menu toggle reads them.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * In the Custom Tab path this activity shows nothing of its own, so a RESULT_CANCELED coming
     * back from the tab finishes the activity and ends the process.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_CANCELED) {
                    finish();
                    System.exit(0);
                }
            });

    /**
     * Topic name built from the site code, e.g. SITE "EN" gives "newsn-EN"; subscribing and
     * unsubscribing both use this one value.
     */
    private static final String pushTopic = "newsn-"+Config.SITE;
    /**
     * Set when the WebView is sent to the start page; the next finished page load then clears back
     * history so Back cannot return past the start page.
     */
    boolean clearHistory = false;
    /**
     * URL from a notification, or null when absent or not http/https; cleared after the Custom Tab
     * uses it or when the toolbar home arrow returns to the start page.
     */
    String pushedUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        SplashScreen.installSplashScreen( this);

        if (extras != null) {
            // Any missing value or scheme other than http/https is dropped, so only web pages are
            // opened from a notification.
            pushedUrl = extras.getString("newsUrl");
            if (!isWebUrl(pushedUrl)) {
                pushedUrl = null;
            }
        }


        // Runs before the display choice so prefs and editor are ready for the options menu.
        subscribeToNotificationsTopic();
        SharedPreferences sharedpreferences = getSharedPreferences("UudisedPrefs", Context.MODE_PRIVATE);


        // Example: first launch on API 33 has no permission and no asked flag, so nothing is shown
        // here; onStart then stores the flag and requests permission, and
        // onRequestPermissionsResult calls chooseWebViewOrCustomTab(null).
        if (isNotificationPermissionGranted() ||
                sharedpreferences.contains("didAskPushNotifications") ||
                android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            chooseWebViewOrCustomTab(savedInstanceState);
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    /**
     * Always false below API 33, so onCreate checks the version separately to let older devices
     * through.
     */
    private boolean isNotificationPermissionGranted() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void chooseWebViewOrCustomTab(Bundle savedInstanceState) {
        // If a browser that supports Custom Tabs is found, the Custom Tab solution is shown.
        // Otherwise, it falls back to a WebView solution.
        if (getBrowserPackageNameForCustomTab() != null) {
            setContentView(R.layout.activity_main_custom_tab);
            initCustomTabSolution(savedInstanceState);
        } else {
            setContentView(R.layout.activity_main_webview);
            initWebViewSolution();
        }
    }

    /**
     * Collects the package of every activity that can view the start page URL and lets
     * CustomTabsClient pick one supporting Custom Tabs, without giving the default handler
     * priority; null means none does.
     */
    private String getBrowserPackageNameForCustomTab() {
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webViewUrl));
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            if (info.activityInfo != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }
        return CustomTabsClient.getPackageName(this, packagesSupportingCustomTabs, true);
    }

    /**
     * The tab gets the primary color toolbar and fade animations, with bookmarks and download
     * buttons and URL bar hiding turned off.
     */
    private void initCustomTabSolution(Bundle savedInstanceState) {
        int toolbarColor = ContextCompat.getColor(this, R.color.colorPrimary);
        Uri uri;
        if (pushedUrl == null) {
            uri =  Uri.parse(webViewUrl);
        } else {
            uri = Uri.parse(pushedUrl);
        }

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out)
                .setExitAnimations(this, android.R.anim.fade_out, android.R.anim.fade_in)
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(toolbarColor).build()
                )
                .setBookmarksButtonEnabled(false)
                .setUrlBarHidingEnabled(false)
                .setDownloadButtonEnabled(false)
                .build();
        customTabsIntent.intent.setData(uri);

        // Consumed here so any later call opens the start page instead.
        pushedUrl = null;

        // A recreated activity with saved state does not launch a second tab; the permission path
        // passes null and always launches.
        if (savedInstanceState == null) {
            mStartForResult.launch(customTabsIntent.intent);
        }
    }

    /**
     * Must run after setContentView with the WebView layout, since every view here is looked up in
     * it.
     */
    private void initWebViewSolution() {
        // Replace the default ActionBar with the Toolbar.
        setSupportActionBar(findViewById(R.id.my_toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((TextView) findViewById(R.id.toolbarTitle)).setText(Config.TITLE);

        ImageView homeButton = findViewById(R.id.homeButton);
        // Returns to the start page and marks history to be cleared once that page has loaded.
        homeButton.setOnClickListener(v -> {
            wv.loadUrl(webViewUrl);
            clearHistory = true;
        });

        wv = findViewById(R.id.webView1);
        if (wv != null) {
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setUserAgentString(wv.getSettings().getUserAgentString());
            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wv.getSettings().setSupportMultipleWindows(true);

            // pushedUrl is kept here; onOptionsItemSelected checks it later to send the home arrow
            // back to the start page.
            if (pushedUrl != null) {
                wv.loadUrl(pushedUrl);
            } else {
                wv.loadUrl(webViewUrl);
            }

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation, links included, stays inside this WebView rather than
                    // opening another app.
                    view.loadUrl(url);
                    return true;
                }

                // Once the site root asked for by clearHistory has loaded, the pages before it go.
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (clearHistory) {
                        // Reset first so only the one load after a home action clears history.
                        clearHistory = false;
                        view.clearHistory();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back handling is only needed in the WebView path.
        if (wv != null) {
            getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {

                    // Back walks WebView history first; with none left, the callback disables
                    // itself and re-dispatches so the default Back action runs.
                    if (wv.canGoBack()) {
                        wv.goBack();
                    } else {
                        setEnabled(false);

                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * Ask notification permission, try once and then never again
     */
    private void askNotificationsPermission() {
        // This is only necessary for API level >= 33
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag is stored before requesting, so this method never asks again even if the
            // dialog is dismissed; onCreate also reads the flag to decide whether to show the page
            // at once.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences sharedpreferences = getSharedPreferences("UudisedPrefs", Context.MODE_PRIVATE);
                if (!sharedpreferences.getBoolean("didAskPushNotifications", false)) {

                    // remember that we asked
                    sharedpreferences.edit().putBoolean("didAskPushNotifications", true).apply();


                    // Request code 1 is what onRequestPermissionsResult matches to show the page.
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            1);
                }
            }
        }
    }

    /**
     * Subscribe to default FCM topic
     */
    private void subscribeToNotificationsTopic() {
        prefs = getSharedPreferences("UudisedPrefs", Context.MODE_PRIVATE);
        editor = getSharedPreferences("UudisedPrefs", Context.MODE_PRIVATE).edit();
        // A missing "push_FCM" key means first run: the flag is set true and the topic subscribed
        // just once; a failed subscription only shows a toast and the flag stays true.
        if (!prefs.contains("push_FCM")) {
            editor.putBoolean("push_FCM", true);
            editor.commit();
            FirebaseMessaging.getInstance().subscribeToTopic(pushTopic)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Toast.makeText(this, getResources().getString(R.string.push_notification_subscription_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the user chose, and also after the request from togglePushNotification,
        // which sets up the chosen layout again.
        if (requestCode == 1) {
            chooseWebViewOrCustomTab(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start; the stored flag limits the request to one.
        askNotificationsPermission();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Steps back one page; if the screen came from a notification it then loads the start
        // page, marks history for clearing and forgets the pushed URL. Example: opened at a pushed
        // article with no history, goBack is skipped and the start page loads with history cleared
        // after it.
        if (id == android.R.id.home) {
            if (wv.canGoBack()) {
                wv.goBack();
            }

            if (pushedUrl != null) {
                wv.loadUrl(webViewUrl);
                clearHistory = true;
                pushedUrl = null;
            }

            return true;
        }
        if (id == R.id.settings) {
            togglePushNotification(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return super.getMenuInflater();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu holding the settings item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void togglePushNotification(MenuItem item) {
        // An absent key reads as enabled; the inverse is stored at once. Example: flag true stores
        // false, shows the off icon and unsubscribes, with the off toast shown whether or not
        // unsubscribing succeeded.
        boolean flag = prefs.getBoolean("push_FCM", true);

        editor.putBoolean("push_FCM", !flag);
        editor.commit();

        if (flag) {
            // Disable notifications
            if (item != null) {
                item.setIcon(R.drawable.outline_notifications_off_white_24);
            }

            FirebaseMessaging.getInstance().unsubscribeFromTopic(pushTopic)
                    .addOnCompleteListener(task -> {
                        Toast.makeText(this, getResources().getString(R.string.push_notification_off), Toast.LENGTH_SHORT).show();
                    });
        } else {
            // Enable notifications
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The runtime notification permission exists only on API 33+
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // This request also uses code 1, so its result goes through
                    // onRequestPermissionsResult.
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            1);
                }
            }

            if (item != null) {
                item.setIcon(R.drawable.outline_notifications_white_24);
            }

            FirebaseMessaging.getInstance().subscribeToTopic(pushTopic)
                    .addOnCompleteListener(task -> {
                        Toast.makeText(this, getResources().getString(R.string.push_notification_on), Toast.LENGTH_SHORT).show();
                    });
        }
    }
}
