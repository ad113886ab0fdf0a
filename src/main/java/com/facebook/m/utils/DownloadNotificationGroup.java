/*
 * Posts a one-off, dismissible notification for a finished download on the downloaded channel. It
 * shows the movie title, or the app name when there is no Movix, the downloaded text with the
 * resolution, and the poster as large icon when there is one. Tapping it opens the app on the
 * downloading page, and each instance gets its own id so finished downloads stack in one group.
 */
package com.facebook.m.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.helper.NotificationChannelHelper;
import com.facebook.m.network.model.Movix;

import core.sdk.R;

public class DownloadNotificationGroup {

	public final static String NOTIFICATION_DOWNLOADED_GROUP = "Downloaded";

	DownloadNotificationGroup(
			@NonNull Context context,
			@NonNull Movix movix,
			@NonNull FilePlayer filePlayer,
			@Nullable Bitmap posterBitmap
	) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// On Android 8.0 and later the builder is remade with the downloaded channel's id, since
		// notifications there need a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = NotificationChannelHelper.getNotificationChannelDownloaded(context);
			builder = new NotificationCompat.Builder(context, notificationChannel.getId());
		}

		String title = movix == null ? context.getString(R.string.app_name) : movix.getTitleWithYearInHtml().toString();
		// Example: with a FilePlayer the text becomes the downloaded string followed by " (" and
		// its resolution and ")".
		String content = context.getString(com.prohd.movies.R.string.video_downloaded) + (filePlayer == null ? "" : " (" + filePlayer.getResolution() + ")");
		builder.setSmallIcon(R.drawable.ic_done_black_24dp);
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		builder.setShowWhen(true);

		builder.setColor(ContextCompat.getColor(context, R.color.red_90));
		builder.setColorized(true);

		builder.setContentTitle(title);
		builder.setContentText(content);

		builder.setCategory(NOTIFICATION_DOWNLOADED_GROUP);
		builder.setGroup(NOTIFICATION_DOWNLOADED_GROUP);

		builder.setContentIntent(DownloadNotification.getPendingIntentApp(context));

		if (posterBitmap != null)
			builder.setLargeIcon(posterBitmap);

		// The time in milliseconds, cut to an int, gives each call its own id, so it never
		// replaces the ongoing downloading notification. Two calls within the same millisecond
		// would share an id.
		int id = (int) System.currentTimeMillis();
		NotificationManagerCompat.from(context).notify(id, builder.build());
	}
}
