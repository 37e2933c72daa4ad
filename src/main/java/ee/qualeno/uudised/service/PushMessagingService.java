/*
 * Turns each push message's data payload into a system notification that, when tapped, opens
 * MainActivity at the message's URL, and sends each new push token to the server through
 * NetworkAdapter's news service. The keys read are title, text, image, smallimage and url. When an
 * image is given both pictures are downloaded within the message callback before posting;
 * otherwise a text-only expandable style is used.
 */
package ee.qualeno.uudised.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ee.qualeno.uudised.Config;
import ee.qualeno.uudised.R;
import ee.qualeno.uudised.activity.MainActivity;
import ee.qualeno.uudised.controller.NetworkAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private NetworkAdapter networkAdapter;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A random id per message keeps notifications from replacing each other; as the
        // PendingIntent request code it also keeps each notification's intent, with its own URL
        // extra, distinct.
        int notificationId = new Random().nextInt();

        showNotification(remoteMessage.getData(), notificationId);
    }

    private void showNotification(Map<String, String> input, int notificationId) {

        String title = input.get("title");
        String text = input.get("text");
        String image = input.get("image");
        String smallImage = input.get("smallimage");
        String url = input.get("url");

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // MainActivity.onCreate reads this extra; a missing url leaves it null and the start page
        // opens.
        intent.putExtra("newsUrl", url);
        // Clearing the task makes the activity start afresh so its onCreate reads the new extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelName = getResources().getString(R.string.default_notification_channel_name);

        Bitmap bitmap = null;
        Bitmap smallBitmap = null;
        // Only image gates downloading; both streams open in one try, so an IOException on either
        // leaves both bitmaps null and the notification is still posted.
        if (image != null) {
            try (InputStream in = new java.net.URL(image).openStream();
                 InputStream smallIn = new java.net.URL(smallImage).openStream()) {

                bitmap = BitmapFactory.decodeStream(in);
                smallBitmap = BitmapFactory.decodeStream(smallIn);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Build.VERSION_CODES.O = 26
            // Creating a channel with an id that already exists does not replace its settings, so
            // doing it for every message is allowed.
            String channelId = "ERR Uudised";
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 150, 200, 150});

            notificationManager.createNotificationChannel(channel);

            mBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            // Below API 26 channels don't exist, so the builder without a channel id is used.
            mBuilder = new NotificationCompat.Builder(this);
        }

        Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setSound(notificationSoundUri)
                .setContentIntent(pendingIntent);

        //Set notification style
        if (image == null) {
            // Without an image the full text shows when expanded; with one, the small picture
            // becomes the large icon and the big picture fills the expanded view.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        } else {
            mBuilder.setLargeIcon(smallBitmap);
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }

        //Create the notification
        notificationManager.notify(notificationId, mBuilder.build());

    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);
    }

    /**
     * Sends the token, site code and the number 2 asynchronously with a new adapter each time;
     * responses and failures are both ignored.
     */
    public void sendRegistrationToServer(String token) {
        networkAdapter = new NetworkAdapter();

        Call<Void> call = networkAdapter.getNewsService().sendUserToken(token, Config.SITE, 2);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }
}
