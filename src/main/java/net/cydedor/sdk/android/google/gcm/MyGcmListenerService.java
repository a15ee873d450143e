package net.cydedor.sdk.android.google.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Each field defaults to empty, so a missing key gives an empty receiver type, which fails
        // the "1" check, and an empty link, which takes the open-the-app branch.
        String receiverType = "";
        String title = "";
        String message = "";
        String link = "";
        String pushId = "";

        try
        {
            // Values arrive percent-encoded: URLDecoder turns %XX bytes into UTF-8 characters and
            // '+' into a space, so "a+b%21" becomes "a b!".
            if (data.containsKey("I"))
                receiverType = URLDecoder.decode(data.getString("I"), "utf-8");

            if (data.containsKey("T"))
                title = URLDecoder.decode(data.getString("T"), "utf-8");

            if (data.containsKey("M"))
                message = URLDecoder.decode(data.getString("M"), "utf-8");

            if (data.containsKey("L"))
                link = URLDecoder.decode(data.getString("L"), "utf-8");

            if (data.containsKey("ID"))
                pushId = URLDecoder.decode(data.getString("ID"), "utf-8");

            Log.d(TAG, "From: " + from);
            Log.d(TAG, "ReceiverType: " + receiverType);
            Log.d(TAG, "Title: " + title);
            Log.d(TAG, "Message: " + message);
            Log.d(TAG, "Link: " + link);
            Log.d(TAG, "ID: " + pushId);
            // The whole bundle's toString is decoded as well, so encoded values read plainly in
            // the log.
            Log.d(TAG, "data: " + URLDecoder.decode(data.toString(), "utf-8"));

            // Any other receiver type, including empty, is only logged and never shown.
            if (receiverType.equals("1"))
            {
                // Show a notification for the received message.
                sendNotification(title, message, link, from, pushId);
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            // This exception comes only from an unknown charset name, and UTF-8 is a standard Java
            // charset, so this path only prints the trace.
            ex.printStackTrace();
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message, String link, String from, String pushId) {
        PendingIntent notiIntent = null;

        Log.d(TAG, "sendNotification");
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // There are three tap actions. The debug link value (matched ignoring case) reopens the
        // app with the fixed push id -999999. Any other link opens through ACTION_VIEW. No link
        // reopens the app with this push's own id.
        if (!TextUtils.isEmpty(link)) {
            if (link.equalsIgnoreCase("blueholedebugmode")) {
                Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                notificationIntent.putExtra("from_push", from);
                notificationIntent.putExtra("push_id", "-999999");
                // PendingIntent matching ignores extras, so each push id gets a request code of its
                // own, and FLAG_UPDATE_CURRENT carries this push's extras.
                notiIntent = PendingIntent.getActivity(this, -999999, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // With request code 0 and flags 0, a PendingIntent that already exists for the
                // same URI is returned unchanged.
                Uri uri = Uri.parse(link);
                Intent notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
                notiIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }
        } else {
            // The launch intent for this app carries the sender and the push id as the extras
            // from_push and push_id for the activity it opens.
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            notificationIntent.putExtra("from_push", from);
            notificationIntent.putExtra("push_id", pushId);
            // The request code is pushId.hashCode(), so different ids keep separate
            // PendingIntents, and a repeated id has its extras refreshed by FLAG_UPDATE_CURRENT.
            // An empty id hashes to 0.
            notiIntent = PendingIntent.getActivity(this, pushId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // KITKAT_WATCH is API 20, so API 21 and up use the platform Notification.Builder, and
        // older devices use the support library's NotificationCompat with the same settings.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ) {
            Notification.Builder builder = new Notification.Builder(this);

            // getIdentifier returns 0 when the app has no drawable named ic_small, and then the
            // app's own icon is used as the small icon.
            if (getResources().getIdentifier("ic_small", "drawable", getPackageName()) == 0)
                builder.setSmallIcon(this.getApplicationInfo().icon);
            else
                builder.setSmallIcon(getResources().getIdentifier("ic_small", "drawable", getPackageName()));
            // loadIcon returns a Drawable, but the large icon must be a Bitmap, hence the
            // conversion.
            builder.setLargeIcon(drawableToBitmap(this.getApplicationInfo().loadIcon(this.getPackageManager())));
            builder.setAutoCancel(true);
            builder.setTicker(title);
            builder.setContentIntent(notiIntent);
            builder.setSound(defaultSoundUri);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(title);
            builder.setContentText(message);

            // The id is the posting time in milliseconds, so a new notification doesn't replace a
            // shown one.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            if (getResources().getIdentifier("ic_small", "drawable", getPackageName()) == 0)
                builder.setSmallIcon(this.getApplicationInfo().icon);
            else
                builder.setSmallIcon(getResources().getIdentifier("ic_small", "drawable", getPackageName()));
            builder.setLargeIcon(drawableToBitmap(this.getApplicationInfo().loadIcon(this.getPackageManager())));
            builder.setAutoCancel(true);
            builder.setTicker(title);
            builder.setSound(defaultSoundUri);
            builder.setContentIntent(notiIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(title);
            builder.setContentText(message);

            // The cast keeps the low 32 bits of the millisecond clock, so the id may be negative.
            // Two posts in the same millisecond share an id, and the second replaces the first.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    // Drawable -> Bitmap
    private Bitmap drawableToBitmap(Drawable drawable) {
        // A null drawable gives null. A BitmapDrawable hands back its own bitmap. Any other
        // drawable is drawn at its intrinsic size into a new ARGB_8888 bitmap.
        Bitmap bitmap;

        if(drawable == null){
            bitmap = null;
        } else if(drawable instanceof BitmapDrawable){
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // Bounds span the whole canvas, so a 48x48 icon fills all 48x48 pixels of the new
            // bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }
}
