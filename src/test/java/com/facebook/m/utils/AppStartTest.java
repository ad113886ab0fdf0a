/*
 * Checks app start and layout helpers under Robolectric on a 360x640 dp mdpi screen, where one dp
 * is one pixel. The tests confirm that the application class is MyApplication and that the splash
 * screen shows the app's name. They check ViewUtils' item width for three columns. They also check
 * which resized image request DownloadImageViewUtil gives a SimpleDraweeView, comparing
 * controllers by their request. Each test gets its own splash activity.
 */
package com.facebook.m.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.m.ui.activities.SplashScreenActivity;
import com.prohd.movies.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import core.sdk.base.MyApplication;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStartTest {

	/**
	 * Only the request built for this URL is compared; no test waits for an image to load.
	 */
	private static final String URL = "http://127.0.0.1/poster.png";

	/**
	 * JUnit creates a new instance for each test, so each test builds a new activity.
	 */
	private final SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

	@Test
	public void appStartsOnTheSplashScreen() {
		assertTrue(activity.getApplication() instanceof MyApplication);
		TextView name = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.app_name), name.getText().toString());
	}

	@Test
	public void itemWidthIsAShareOfTheScreenLessSpacing() {
		// 360px / 3 - 2 * 4px
		assertEquals(112f, ViewUtils.getWidthItemView(3), 0f);
	}

	@Test
	public void unmeasuredPosterIsResizedToItsDimensions() {
		// The view is laid out at 0x0, so the expected 140x210 does not come from the view's size.
		SimpleDraweeView poster = addPoster(0, 0);
		DownloadImageViewUtil.executeImageViewPosterImages(poster, URL, R.dimen.movix_height_big);
		shadowOf(Looper.getMainLooper()).idle();
		// isSameImageRequest compares the controller's image request with the one built in
		// controller.
		assertTrue(poster.getController().isSameImageRequest(controller(140, 210)));
	}

	@Test
	public void measuredPosterIsResizedToItsSize() {
		// At mdpi, 300x400 px is also 300x400 dp, and the measured size is what the request must
		// use.
		SimpleDraweeView poster = addPoster(300, 400);
		DownloadImageViewUtil.executeImageViewPosterImages(poster, URL, R.dimen.movix_height_big);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(poster.getController().isSameImageRequest(controller(300, 400)));
	}

	@Test
	public void unknownDimensionLoadsNothing() {
		SimpleDraweeView poster = addPoster(0, 0);
		// space_04dp is passed as the dimension, and the test expects no controller set at all.
		DownloadImageViewUtil.executeImageViewPosterImages(poster, URL, R.dimen.space_04dp);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(poster.getController());
	}

	private SimpleDraweeView addPoster(int width, int height) {
		SimpleDraweeView poster = new SimpleDraweeView(activity);
		activity.setContentView(poster, new FrameLayout.LayoutParams(width, height));
		// Idling runs the layout pass, so a sized view is measured before the utility is called.
		shadowOf(Looper.getMainLooper()).idle();
		return poster;
	}

	private static DraweeController controller(int width, int height) {
		// Builds the expected controller for the same URL and resize size.
		return Fresco.newDraweeControllerBuilder()
				.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(URL)).setResizeOptions(new ResizeOptions(width, height)).build())
				.build();
	}
}
