/*
 * Shows and updates a single custom download notification for one FilePlayer while a download
 * moves through its states. One shared NotificationCompat.Builder is made in the constructor, and
 * each state method (started, connected, progress, pause, retry, error, completed) builds fresh
 * RemoteViews, puts them on that builder and posts it under the same id, so each call replaces the
 * previous one. The poster is loaded in the background and stored in a field, so only
 * notifications built after it arrives show the image. On completion a separate
 * DownloadNotificationGroup notification is posted with its own id, and canceled removes the
 * downloading one.
 */
package com.facebook.m.utils;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.model.FilePlayer;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.m.helper.NotificationChannelHelper;
import com.facebook.m.network.model.Movix;
import com.facebook.m.services.DownloadService;
import com.facebook.m.ui.activities.SplashScreenActivity;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.DownloadCause;

import core.logger.Log;
import core.sdk.R;
import core.sdk.utils.BitmapManager;
import core.sdk.utils.ConvertValueUtil;

import org.joda.time.DateTime;

public class DownloadNotification {

    /**
     * Every state update uses this one id, so the system replaces the notification in place
     * instead of stacking new ones.
     */
    public static final int NOTIFICATION_DOWNLOADING_ID = -2;

    private Context context = null;
    private Movix movix = null;
    private FilePlayer filePlayer = null;
    /**
     * Set by the poster subscriber on the UI thread, and null until then or when there is no Movix
     * or image.
     */
    private Bitmap posterBitmap = null;

    /**
     * Shared by all state methods. createRemoteViewsWithProgress also writes its title and content
     * text, so the views must be built before showNotification posts it.
     */
    private NotificationCompat.Builder builder = null;

    public DownloadNotification(@NonNull Context context, @Nullable FilePlayer filePlayer) {

        this.context = context;
        if (filePlayer != null) {
            this.filePlayer = filePlayer;
            this.movix = filePlayer.getMovix();
        }
        // The builder must exist before the poster load starts, and neither step waits for the
        // poster.
        builder = createBuilder();
        loadPosterBitmap();
    }

    private NotificationCompat.Builder createBuilder() {

        // On Android 8.0 and later a notification needs a channel, so there the builder is
        // replaced by one tied to the downloading channel's id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelHelper.getNotificationChannelDownloading(context);
            builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        }

        builder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        builder.setAutoCancel(true);
        // Ongoing keeps the user from swiping the notification away while the download runs.
        builder.setOngoing(true);
        builder.setShowWhen(true);

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(com.prohd.movies.R.string.prepare_download));

        builder.setGroup("Downloading");
        builder.setColor(ContextCompat.getColor(context, com.prohd.movies.R.color.colorPrimaryDark));

        // Tapping the notification body opens the app on the downloading page.
        builder.setContentIntent(getPendingIntentApp(context));

        return builder;
    }

    /**
     * On Android 8.0 and later the service must be started as a foreground service from the
     * background, so getForegroundService is used there and getService on older releases.
     */
    private PendingIntent createStopPendingIntent(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context, 0, DownloadService.getIntentStop(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }

    }

    private PendingIntent createPausePendingIntent(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context, 0, DownloadService.getIntentPause(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private PendingIntent createResumePendingIntent(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getService(context, 0, DownloadService.getIntentResume(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Shortcut for states with no progress: offsets are zero and there is no speed, so only the
     * time and resolution show in the extra line.
     */
    private RemoteViews createRemoteViews(@LayoutRes int layoutRemoteViewId, @NonNull DownloadCause downloadCause) {
        return createRemoteViewsWithProgress(layoutRemoteViewId, downloadCause, 0, 0, null);
    }

    public static PendingIntent getPendingIntentApp(Context context) {
        Intent appIntent = new Intent(context, SplashScreenActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells the splash screen which page to open after launch.
        appIntent.putExtra("EXTRA_GO_TO_PAGE", "PAGE_DOWNLOADING");
        return PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds one layout (small or big) for the given cause and, as a side effect, updates the
     * shared builder's title and content text. All optional views are first hidden and the switch
     * turns on only those the cause needs, so each new RemoteViews starts from a known state
     * whatever the layout defaults are.
     */
    private RemoteViews createRemoteViewsWithProgress(
            @LayoutRes int layoutRemoteViewId,
            @NonNull DownloadCause downloadCause,
            long currentOffset, long totalLength,
            @Nullable SpeedCalculator speedCalculator) {

        String time;
        // Follows the device setting, giving for example "14:05" in 24 hour mode and "02:05 PM"
        // otherwise.
        if (DateFormat.is24HourFormat(context)) {
            time = new DateTime().toString("HH:mm");
        } else {
            time = new DateTime().toString("hh:mm a");
        }

        // Each part is prefixed with " | ", so the line reads time, then resolution if there is a
        // FilePlayer, then speed if a calculator was given.
        String extraData = " | " + time;
        if (filePlayer != null) {
            extraData += " | " + filePlayer.getResolution();
        }
        if (speedCalculator != null) {
            extraData += " | " + speedCalculator.speed();
        }

        builder.setContentTitle(context.getString(R.string.app_name));

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutRemoteViewId);

        remoteViews.setImageViewResource(com.prohd.movies.R.id.smallIcon, R.drawable.ic_cloud_download_blue_dark_24dp);
        remoteViews.setTextViewText(com.facebook.R.id.time, extraData);

        CharSequence title;

        // Without a Movix there is no movie title, so the app name is shown instead.
        if (movix == null) {
            title = context.getString(R.string.app_name);
        } else {
            title = movix.getTitleWithYearInHtml();
        }

        remoteViews.setTextViewText(com.facebook.R.id.title, title);
        // The image is hidden first and made visible only when a poster bitmap has arrived.
        remoteViews.setInt(com.facebook.R.id.image, "setVisibility", View.GONE);
        if (posterBitmap != null) {
            remoteViews.setImageViewBitmap(com.facebook.R.id.image, posterBitmap);
            remoteViews.setInt(com.facebook.R.id.image, "setVisibility", View.VISIBLE);
        }

        remoteViews.setInt(com.facebook.R.id.message, "setVisibility", View.GONE);
        remoteViews.setInt(com.prohd.movies.R.id.progressBar, "setVisibility", View.GONE);
        remoteViews.setInt(com.prohd.movies.R.id.downloadProgressStatus, "setVisibility", View.GONE);

        remoteViews.setInt(com.prohd.movies.R.id.actionPause, "setVisibility", View.GONE);
        remoteViews.setInt(com.prohd.movies.R.id.actionCancel, "setVisibility", View.GONE);
        remoteViews.setInt(com.prohd.movies.R.id.actionResume, "setVisibility", View.GONE);

        switch (downloadCause) {
            // PREPARE falls through to CONNECTED, so both show the same preparing message.
            case PREPARE:
            case CONNECTED: {
                remoteViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                remoteViews.setTextViewText(com.facebook.R.id.message, context.getString(com.prohd.movies.R.string.prepare_download));
                builder.setContentText(context.getString(com.prohd.movies.R.string.prepare_download));
            }
            break;
            case FAILED: {
                remoteViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                remoteViews.setTextViewText(com.facebook.R.id.message, context.getString(com.prohd.movies.R.string.download_failed));

                builder.setContentText(context.getString(com.prohd.movies.R.string.download_failed));
            }
            break;
            case RUNNING: {
                String progressStatus = ConvertValueUtil.getProgressDisplayLine(currentOffset, totalLength);
                remoteViews.setTextViewText(com.prohd.movies.R.id.downloadProgressStatus, progressStatus);
                // ProgressBar takes ints, so byte counts above Integer.MAX_VALUE (about 2 GiB) are
                // divided by the same scale so that they fit.
                long scale = totalLength / Integer.MAX_VALUE + 1;
                // Example: totalLength 3,000,000,000 gives scale 2, so the bar's max is
                // 1,500,000,000 and the progress is half of currentOffset. A totalLength of 0
                // gives scale 1 and a bar with max 0.
                remoteViews.setProgressBar(com.prohd.movies.R.id.progressBar, (int) (totalLength / scale), (int) (currentOffset / scale), false);

                builder.setContentText(context.getString(R.string.downloading));

                remoteViews.setInt(com.prohd.movies.R.id.progressBar, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.prohd.movies.R.id.downloadProgressStatus, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.prohd.movies.R.id.actionCancel, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.prohd.movies.R.id.actionPause, "setVisibility", View.VISIBLE);

            }
            break;
            // Paused shows resume in place of pause, along with cancel and the paused message.
            case PAUSED: {
                remoteViews.setInt(com.prohd.movies.R.id.actionCancel, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.prohd.movies.R.id.actionResume, "setVisibility", View.VISIBLE);
                remoteViews.setInt(com.facebook.R.id.message, "setVisibility", View.VISIBLE);
                remoteViews.setTextViewText(com.facebook.R.id.message, context.getString(com.prohd.movies.R.string.download_paused));
                builder.setContentText(context.getString(com.prohd.movies.R.string.download_paused));
            }
            // COMPLETED and RETRY match no case, so only the title, extra line and poster show,
            // and the builder's content text stays as last set.
            break;
        }

        // Click intents are attached to all three buttons whatever the state; hidden buttons
        // simply cannot be tapped.
        remoteViews.setOnClickPendingIntent(com.prohd.movies.R.id.actionPause, createPausePendingIntent(context));
        remoteViews.setOnClickPendingIntent(com.prohd.movies.R.id.actionCancel, createStopPendingIntent(context));
        remoteViews.setOnClickPendingIntent(com.prohd.movies.R.id.actionResume, createResumePendingIntent(context));

        return remoteViews;
    }

    /**
     * Only a Movix that provides a data source starts a load; otherwise posterBitmap stays null
     * for the life of this object.
     */
    private void loadPosterBitmap() {
        if (movix != null) {
            DataSource<CloseableReference<CloseableImage>> dataSource = movix.getPosterImageDataSource();
            if (dataSource != null) {
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                        // An image that is no single bitmap, such as an animated one, gives null.
                        if (bitmap == null) {
                            return;
                        }
                        // The bitmap is scaled down before it is kept, since it goes into
                        // RemoteViews that are sent to the system process.
                        posterBitmap = BitmapManager.scaleDown(bitmap, 200f, false);
                        Log.i("Bitmap original size : " + bitmap.getWidth() + "x" + bitmap.getHeight());
                        Log.i("Bitmap resize : " + posterBitmap.getWidth() + "x" + posterBitmap.getHeight());
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        Log.i(dataSource);
                    }
                }, UiThreadImmediateExecutorService.getInstance());
            }
        }
    }

    private void showNotification() {
        // A failure to post is logged and swallowed, so a state update never throws out to the
        // download code.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_DOWNLOADING_ID, builder.build());
        } catch (Throwable error) {
            Log.e(error);
        }
    }

    /**
     * Updates the downloading notification one last time, then posts a separate finished
     * notification using the poster as loaded so far, which may be null.
     */
    public void completed() {
        NotificationCompat.Builder builder = getBuilder();
        RemoteViews content = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_small, DownloadCause.COMPLETED);

        builder.setCustomContentView(content);
        // Clears any big view from an earlier state so the expanded notification does not show
        // stale progress.
        builder.setCustomBigContentView(null);

        showNotification();

        new DownloadNotificationGroup(context, movix, filePlayer, posterBitmap);

    }

    /**
     * Removes only the downloading notification; finished notifications posted by
     * DownloadNotificationGroup stay.
     */
    public void canceled() {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_DOWNLOADING_ID);
    }

    public void connected() {
        NotificationCompat.Builder builder = getBuilder();
        RemoteViews content = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_small, DownloadCause.CONNECTED);

        builder.setCustomContentView(content);
        builder.setCustomBigContentView(null);

        showNotification();
    }

    /**
     * Logs the exception and then shows the failed state in both small and big layouts.
     */
    public void error(final Exception e) {

        Log.e(e);

        NotificationCompat.Builder builder = getBuilder();
        RemoteViews contentSmall = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_small, DownloadCause.FAILED);
        RemoteViews contentBig = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_big, DownloadCause.FAILED);

        builder.setCustomContentView(contentSmall);
        builder.setCustomBigContentView(contentBig);

        showNotification();
    }

    /**
     * Returns the shared builder itself, so changes made by callers also apply to later state
     * updates.
     */
    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void pause() {
        NotificationCompat.Builder notificationBuilder = getBuilder();
        RemoteViews contentSmall = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_small, DownloadCause.PAUSED);
        RemoteViews contentBig = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_big, DownloadCause.PAUSED);

        notificationBuilder.setCustomContentView(contentSmall);
        notificationBuilder.setCustomBigContentView(contentBig);

        showNotification();
    }

    /**
     * Called with raw byte counts; scaling for the progress bar happens in
     * createRemoteViewsWithProgress.
     */
    public void progress(long currentOffset, long totalLength, final SpeedCalculator speedCalculator) {

        NotificationCompat.Builder notificationBuilder = getBuilder();
        RemoteViews contentSmall = createRemoteViewsWithProgress(com.prohd.movies.R.layout.notification_downloading_small, DownloadCause.RUNNING, currentOffset, totalLength, speedCalculator);
        RemoteViews contentBig = createRemoteViewsWithProgress(com.prohd.movies.R.layout.notification_downloading_big, DownloadCause.RUNNING, currentOffset, totalLength, speedCalculator);

        notificationBuilder.setCustomContentView(contentSmall);
        notificationBuilder.setCustomBigContentView(contentBig);

        showNotification();
    }

    public void retry() {
        NotificationCompat.Builder notificationBuilder = getBuilder();
        RemoteViews contentSmall = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_small, DownloadCause.RETRY);
        RemoteViews contentBig = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_big, DownloadCause.RETRY);

        notificationBuilder.setCustomContentView(contentSmall);
        notificationBuilder.setCustomBigContentView(contentBig);

        showNotification();
    }

    /**
     * Only the small view is set here, so a big view set by an earlier call on this object would
     * stay in place.
     */
    public void started() {
        NotificationCompat.Builder builder = getBuilder();
        RemoteViews content = createRemoteViews(com.prohd.movies.R.layout.notification_downloading_small, DownloadCause.PREPARE);

        builder.setCustomContentView(content);

        showNotification();
    }

}
