/*
 * Looks up a notification channel by its id and creates one only when the system returns none, so
 * repeated calls hand back the channel that already exists instead of building a new one. The two
 * public methods fix the id, the string resource for the name, and the importance of each channel.
 * Channels need API 26.
 */
package com.facebook.m.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.RequiresApi;

import com.prohd.movies.R;

/**
 * Creates the two notification channels of downloads, once, and returns them.
 */
@RequiresApi(26)
public class NotificationChannelHelper {

	public static NotificationChannel getNotificationChannelDownloading(Context context) {
		// IMPORTANCE_LOW keeps the frequently updated progress notification from making a sound.
		return getNotificationChannel(context, "Downloading", context.getString(R.string.downloading), NotificationManager.IMPORTANCE_LOW);
	}

	public static NotificationChannel getNotificationChannelDownloaded(Context context) {
		// Default importance lets the finished notice alert the user, unlike the downloading
		// channel.
		return getNotificationChannel(context, "Downloaded", context.getString(R.string.video_downloaded), NotificationManager.IMPORTANCE_DEFAULT);
	}

	private static NotificationChannel getNotificationChannel(Context context, String id, String name, int importance) {
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		// Only a null lookup reaches the constructor, so a channel that already exists is returned
		// unchanged.
		NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
		if (notificationChannel == null) {
			notificationChannel = new NotificationChannel(id, name, importance);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		return notificationChannel;
	}
}
