/*
 * Feeds data messages and a new token straight into the push service, then inspects the results:
 * the notification posted to the shadowed NotificationManager and the HTTP request recorded by a
 * MockWebServer. receive() builds its message from the shared data map, so a test can add image
 * keys before calling it. The token test points the server address at the mock server through the
 * system property that NetworkAdapter reads. tearDown clears that property and stops the server.
 */
package ee.qualeno.uudised.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import ee.qualeno.uudised.R;
import ee.qualeno.uudised.activity.MainActivity;
import ee.qualeno.uudised.controller.NetworkAdapter;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    private static final String ARTICLE = "https://news.qualeno.ee/article/2";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final MockWebServer server = new MockWebServer();
    private final PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
    /**
     * Copied into a HashMap because Map.of is immutable and tests add keys before receiving.
     */
    private final Map<String, String> data = new HashMap<>(Map.of("title", "Title", "text", "The text", "url", ARTICLE));

    @After
    public void tearDown() throws Exception {
        // System properties are global to the JVM, so a leftover URL would send later token
        // requests to a stopped server.
        System.clearProperty(NetworkAdapter.SERVER_URL_PROPERTY);
        server.shutdown();
    }

    private Notification receive() {
        service.onMessageReceived(new RemoteMessage(data));
        // Takes the first posted notification; each test calls this once.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheArticle() {
        Notification notification = receive();

        // The tests expect the channel to exist under this id, with the string resource as its
        // visible name.
        assertEquals("ERR Uudised", notification.getChannelId());
        assertEquals(app.getString(R.string.default_notification_channel_name),
                manager.getNotificationChannel("ERR Uudised").getName());
        assertEquals(R.drawable.ic_notification_small, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), notification.color);
        assertEquals("The text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The tap intent is read back from the PendingIntent's shadow. It must target MainActivity
        // and carry the message's url as the newsUrl extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(ARTICLE, tap.getStringExtra("newsUrl"));
    }

    @Test
    public void loadedImagesBecomeBigPictureAndLargeIcon() throws Exception {
        // The app's own PNG is a decodable image. Because it is read by a relative path, the test
        // needs the module directory as its working directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notification_small.png"));
        // One queued response for each image URL the message names.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        data.put("image", server.url("/big.png").toString());
        data.put("smallimage", server.url("/small.png").toString());
        Notification notification = receive();

        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void newTokenIsSentToTheNewsServer() throws Exception {
        server.enqueue(new MockResponse());
        System.setProperty(NetworkAdapter.SERVER_URL_PROPERTY, server.url("/").toString());
        service.onNewToken("token-1");

        // Waits up to ten seconds; if no request arrives, takeRequest returns null and the next
        // line fails.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /token HTTP/1.1", request.getRequestLine());
        // Fields arrive form-encoded in parameter order; only the token value comes from the test.
        assertEquals("token=token-1&site=EN&platform=2", request.getBody().readUtf8());
    }
}
