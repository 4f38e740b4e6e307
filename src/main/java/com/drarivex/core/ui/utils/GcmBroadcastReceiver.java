/*
 * Receives GCM broadcasts and turns ordinary data messages into a notification that shows the
 * payload's default string and opens MainActivity when tapped. onReceive filters by message type
 * and extras, and sendNotification builds and posts the notification under one fixed id.
 */
package com.drarivex.core.ui.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Every message is posted under this id, so a new one replaces the previous notification
	 * instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
	@Override
	public void onReceive(Context ctx, Intent intent) {
        // Extract the payload from the message
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
        String messageType = gcm.getMessageType(intent);

        // Other message types, such as deleted or send-error events, and empty extras produce no
        // notification.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            this.sendNotification(ctx, extras.getString("default"));
        }
	}
	
	private void sendNotification(Context ctx, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and no flags are used, so every notification shares this PendingIntent,
        // which launches MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), 0);
        Resources res = ctx.getResources();
        Drawable largeIconDrawable = res.getDrawable(R.drawable.notification_icon_large);
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        // The icon is scaled to the platform's large-icon size; the drawable resource must be a
        // bitmap for this cast to succeed.
        Bitmap largeIconBitmap = Bitmap.createScaledBitmap(((BitmapDrawable)largeIconDrawable).getBitmap(), width, height, false);
        // Auto-cancel removes the notification once it is tapped, and BigTextStyle shows the full
        // message when expanded instead of a single truncated line.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.notification_icon_small)
                .setLargeIcon(largeIconBitmap)
        		.setContentTitle(ctx.getResources().getString(R.string.app_name))
        		.setContentText(msg)
        		.setContentIntent(contentIntent).setAutoCancel(true)
        		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
