/*
 * Drives the app end to end under Robolectric and only prints. It opens the splash screen through
 * the package's launch intent and gives the files directory fake free space. It then starts
 * DownloadService for the URL in the url system property, with an optional poster property.
 * Finally it idles the main looper until the service stops itself. It asserts nothing, and it
 * needs a server answering at that URL.
 */
package com.facebook.m.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.model.FilePlayer;
import com.facebook.m.network.model.Movix;
import com.facebook.m.services.DownloadService;
import com.facebook.m.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric as a user would and downloads one file, printing each
 * notification as it is posted. Run it with
 * mvn -B test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/movie.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

	@Test
	public void download() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the manifest's launch intent, as the home screen would, rather than naming the
		// activity directly.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		System.out.println("Screen: " + ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText());

		// The host's part: Robolectric's StatFs has no free space of itself.
		ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
		String url = System.getProperty("url");
		// The movie's title is the URL's last path segment, e.g. movie.mp4 for the command above;
		// without a poster property the poster URL is null, for which Movix returns no data
		// source.
		FilePlayer filePlayer = new FilePlayer(new Movix(Uri.parse(url).getLastPathSegment(), 2024, System.getProperty("poster")), url, "720p");
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, DownloadService.getIntentStart(context, filePlayer)).create().startCommand(0, 1);

		Map<Integer, String> shown = new HashMap<>();
		// isStoppedBySelf turns true once end calls stopSelf, after completion, failure or cancel,
		// but not after a pause.
		while (!shadowOf(service.get()).isStoppedBySelf()) {
			// Runs the callbacks posted to the main looper; without this no notification would
			// change.
			shadowOf(Looper.getMainLooper()).idle();
			for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
				String line = posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
				// Map.put returns the previous line for the same notification id, so a line prints
				// only when it is new or changed, e.g. each time the megabyte count moves.
				if (!line.equals(shown.put(posted.getId(), line)))
					System.out.println("Notification " + line);
			}
			// Gives the download threads time to work between idles.
			Thread.sleep(50);
		}
	}
}
