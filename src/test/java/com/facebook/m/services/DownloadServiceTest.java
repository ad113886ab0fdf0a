/*
 * Tests DownloadService end to end under Robolectric against a local HttpServer. The server holds
 * a seeded 300000-byte movie, a 400x600 PNG poster and a 404 path, and it holds back the movie's
 * second half on a latch so a test can act while the download is mid-way. Tests start the service,
 * inflate the downloading notification's RemoteViews to read its state, and press its buttons.
 * After each press they hand the service the intent that the button started. They wait by idling
 * the main looper until a condition holds. Two tests call DownloadNotification directly, without a
 * download.
 */
package com.facebook.m.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.model.FilePlayer;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.m.network.model.Movix;
import com.facebook.m.utils.DownloadNotification;
import com.prohd.movies.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
	/**
	 * 300000 bytes, shown as 0.3 MB; the server holds its response at the half, byte 150000.
	 */
	private final byte[] movie = new byte[300_000];
	/**
	 * Released by a test to send the rest of the movie, or by stop after each test so no server
	 * thread stays blocked.
	 */
	private final CountDownLatch secondHalf = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<DownloadService> service;

	@Before
	public void serve() throws Exception {
		// A fixed seed gives the same bytes on each run for comparison with the downloaded file.
		new Random(7).nextBytes(movie);
		ByteArrayOutputStream poster = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, poster);
		// Port 0 takes a free port, which start reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves byte ranges; the first half of the movie comes at once, the rest when the test lets it.
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/missing.mp4")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = exchange.getRequestURI().getPath().equals("/poster.png") ? poster.toByteArray() : movie;
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0, to = body.length - 1;
			if (range != null) {
				// Parses "bytes=from-to" or an open "bytes=from-"; e.g. "bytes=150000-" gives from
				// 150000 with to left at 299999.
				String[] bounds = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(bounds[0]);
				to = bounds.length > 1 ? Integer.parseInt(bounds[1]) : to;
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			}
			// Status 200 without a Range header and 206 with one; the length is the range size,
			// e.g. 300000 for the whole movie.
			exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
			try (OutputStream out = exchange.getResponseBody()) {
				// OkDownload's first request, for bytes 0-0, only probes the server.
				int half = body == movie && from == 0 && to > 0 ? body.length / 2 : from;
				// half is 150000 only for a movie request from byte 0 asking more than one byte; a
				// probe or a resumed range gets half equal to from, so nothing is held back.
				out.write(body, from, half - from);
				out.flush();
				// await blocks only this server thread; the test keeps running the looper
				// meanwhile.
				if (half > from)
					secondHalf.await();
				// Sends half through to inclusive; for the 0-0 probe this is the single byte.
				out.write(body, half, to + 1 - half);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// A cached pool lets a held response run alongside later requests such as the poster or a
		// resumed range.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Robolectric's StatFs has no free space of itself.
		ShadowStatFs.registerStats(context.getFilesDir(), 100_000, 100_000, 100_000);
		// Lets OkDownload's first progress callback through at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@After
	public void stop() {
		secondHalf.countDown();
		// Stops at once, without waiting for exchanges to finish.
		server.stop(0);
	}

	@Test
	public void downloadShowsProgressThenTheDownloadedNotification() throws Exception {
		String url = start("/movie.mp4");
		View running = await(() -> visible(R.id.progressBar));
		// The first half, 150000 of 300000 bytes, reads "0.1 MB / 0.3 MB".
		assertTrue(text(running, R.id.downloadProgressStatus).matches("0\\.\\d MB / 0\\.3 MB"));
		// The poster arrives before the rest of the movie, so the end carries it.
		await(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(url + "/poster.png")));
		// Sends the rest only after the poster is cached, so the completed notification has it.
		secondHalf.countDown();
		await(() -> downloaded() != null);

		assertArrayEquals(movie, Files.readAllBytes(file().toPath()));
		// The downloading notification is still posted after completion, because end detaches it
		// from the foreground.
		View completed = downloading().contentView.apply(context, new FrameLayout(context));
		assertEquals(View.VISIBLE, completed.findViewById(R.id.image).getVisibility());
		Notification downloaded = downloaded();
		// toString drops the bold markup of getTitleWithYearInHtml.
		assertEquals("Title (2019)", downloaded.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Video downloaded (720p)", downloaded.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(downloaded.getLargeIcon());
	}

	@Test
	public void pauseThenResumeCompletesWithTheSameBytes() throws Exception {
		start("/movie.mp4");
		// Pause is pressed while the server holds the second half, so the download is mid-way.
		click(await(() -> visible(R.id.actionPause)), R.id.actionPause);
		View paused = await(() -> visible(R.id.actionResume));
		assertEquals(context.getString(R.string.download_paused), text(paused, R.id.message));
		// Wakes the canceled connection, which waits on the server's second half.
		secondHalf.countDown();

		// RESUME re-enqueues the same task; the file must then equal the seeded movie byte for
		// byte.
		click(paused, R.id.actionResume);
		await(() -> downloaded() != null);
		assertArrayEquals(movie, Files.readAllBytes(file().toPath()));
	}

	@Test
	public void cancelRemovesTheNotificationAndThePartialFile() throws Exception {
		start("/movie.mp4");
		// Cancel while running: the task ends CANCELED and end deletes the partial file.
		click(await(() -> visible(R.id.actionCancel)), R.id.actionCancel);
		// Unlike after completion, no downloading notification remains.
		await(() -> downloading() == null);
		assertFalse(file().exists());
	}

	@Test
	public void cancelWhilePausedRemovesTheNotificationAndThePartialFile() throws Exception {
		start("/movie.mp4");
		click(await(() -> visible(R.id.actionPause)), R.id.actionPause);
		// The paused view is awaited but its cancel button is pressed, which sends STOP while
		// paused.
		click(await(() -> visible(R.id.actionResume)), R.id.actionCancel);
		await(() -> downloading() == null);
		assertFalse(file().exists());
	}

	@Test
	public void missingFileShowsDownloadFailed() throws Exception {
		start("/missing.mp4");
		// The 404 ends the task with an error, which the notification reports as failed.
		await(() -> visible(R.id.message) && text(bigView(), R.id.message).equals(context.getString(R.string.download_failed)));
	}

	@Test
	public void progressOfAMovieOverTwoGigabytesFitsTheProgressBar() {
		// 3221225472 of 4294967296 bytes, both beyond int range, must still put the bar at 0.75 of
		// its max, within 0.01.
		new DownloadNotification(context, null).progress(3L << 30, 4L << 30, null);
		ProgressBar progressBar = bigView().findViewById(R.id.progressBar);
		assertEquals(0.75, progressBar.getProgress() / (double) progressBar.getMax(), 0.01);
	}

	@Test
	public void aPosterThatIsNoBitmapIsLeftOut() {
		// The server has no such file; the image is placed straight into the bitmap memory cache
		// under the key this request uses.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.gif";
		// An animated poster decodes to an image without a single bitmap.
		CacheKey key = Fresco.getImagePipeline().getCacheKey(ImageRequest.fromUri(url), null);
		Fresco.getImagePipeline().getBitmapMemoryCache().cache(key, CloseableReference.of(new CloseableImage() {
			public int getSizeInBytes() { return 1; }
			public void close() {}
			public boolean isClosed() { return false; }
			public int getWidth() { return 1; }
			public int getHeight() { return 1; }
		}));
		// Called directly, with no service, and the image view must stay hidden.
		new DownloadNotification(context, new FilePlayer(new Movix("Title", 2019, url), url, "720p")).started();
		View started = downloading().contentView.apply(context, new FrameLayout(context));
		assertEquals(View.GONE, started.findViewById(R.id.image).getVisibility());
	}

	/**
	 * Each file here has title Title, year 2019 and the server's poster; the base URL is returned
	 * for building further URLs.
	 */
	private String start(String path) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		FilePlayer filePlayer = new FilePlayer(new Movix("Title", 2019, url + "/poster.png"), url + path, "720p");
		// START with no task begins the download, under startId 1.
		service = Robolectric.buildService(DownloadService.class, DownloadService.getIntentStart(context, filePlayer)).create().startCommand(0, 1);
		return url;
	}

	/** Clicks a button of the notification and hands the service the intent that its PendingIntent started. */
	private void click(View notificationView, int buttonId) {
		notificationView.findViewById(buttonId).performClick();
		// Robolectric records the service that the PendingIntent started instead of running it, so
		// that intent goes to the same controller by hand.
		service.withIntent(shadowOf((Application) context).getNextStartedService()).startCommand(0, 2);
	}

	/** Runs the main looper, where OkDownload's and Fresco's callbacks arrive, until the condition holds. */
	private View await(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds with 10 ms sleeps, so about ten seconds or more, before the
		// assertion fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
		return bigView();
	}

	private Notification downloading() {
		return shadowOf(notificationManager).getNotification(DownloadNotification.NOTIFICATION_DOWNLOADING_ID);
	}

	private View bigView() {
		Notification downloading = downloading();
		// Inflates a fresh view on each call, so the view reflects the latest notification; null
		// when none is posted or it has no big view.
		return downloading == null || downloading.bigContentView == null ? null : downloading.bigContentView.apply(context, new FrameLayout(context));
	}

	private boolean visible(int id) {
		View view = bigView();
		return view != null && view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private Notification downloaded() {
		// The finished notice is found by its group, not by id.
		return shadowOf(notificationManager).getAllNotifications().stream()
				.filter(notification -> "Downloaded".equals(notification.getGroup())).findFirst().orElse(null);
	}

	private File file() {
		// Where the service's task writes the movie: getFilesDir() under the URL's last path
		// segment.
		return new File(context.getFilesDir(), "movie.mp4");
	}
}
