/*
 * Loads an image URL into a Fresco SimpleDraweeView and asks the pipeline to resize it to the
 * view's pixel size. executeImageViewPosterImages posts the work to the view, so the size is read
 * after the layout that is already pending. If the view still has no size, the size comes from a
 * pair of dimension resources chosen by getWidthDimenForHeight, and an unknown height dimension
 * loads nothing. Callers that already know the size can call executeImageView directly.
 */
package com.facebook.m.utils;

import android.net.Uri;

import androidx.annotation.DimenRes;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.prohd.movies.R;

import core.logger.Log;

public class DownloadImageViewUtil {

	/**
	 * `heightDimen` must be one of the height dimensions known to getWidthDimenForHeight. Otherwise
	 * nothing is loaded when the view is unmeasured.
	 */
	private static void executeImageViewMeasured(SimpleDraweeView simpleDraweeView, @DimenRes int heightDimen, String url) {
		int width = simpleDraweeView.getWidth();
		int height = simpleDraweeView.getHeight();

		// View not laid out yet: fall back to the dimension resources
		if (width == 0 || height == 0) {
			// For example, movix_height_small gives movix_width_small, and both ids are then
			// turned into pixels below.
			int widthDimen = getWidthDimenForHeight(heightDimen);
			if (widthDimen == -1)
				return;

			width = simpleDraweeView.getResources().getDimensionPixelSize(widthDimen);
			height = simpleDraweeView.getResources().getDimensionPixelSize(heightDimen);
		}

		Log.i("Width : " + width + "   Height : " + height);

		// At this point width and height are either the measured size or the resource size, never
		// zero from an unlaid view.
		executeImageView(simpleDraweeView, url, width, height);
	}

	/**
	 * ResizeOptions let the pipeline downsample the decoded image toward width by height, which
	 * saves memory for large sources. Passing the old controller lets the builder reuse it instead
	 * of making a fresh one.
	 */
	public static void executeImageView(SimpleDraweeView simpleDraweeView, String url, int width, int height) {
		ImageRequest request = ImageRequestBuilder
				.newBuilderWithSource(Uri.parse(url))
				.setResizeOptions(new ResizeOptions(width, height))
				.build();
		simpleDraweeView.setController(
				Fresco.newDraweeControllerBuilder()
						.setOldController(simpleDraweeView.getController())
						.setImageRequest(request)
						.build());
	}

	public static void executeImageViewPosterImages(final SimpleDraweeView simpleDraweeView, final String url, final @DimenRes int heightDimen) {
		// post() runs the lambda on the UI thread after the messages already queued, which usually
		// include the first layout pass.
		simpleDraweeView.post(() -> executeImageViewMeasured(simpleDraweeView, heightDimen, url));
	}

	private static @DimenRes int getWidthDimenForHeight(@DimenRes int heightDimen) {
		switch (heightDimen) {
			case R.dimen.media_height_poster:
				return R.dimen.media_width_poster;
			case R.dimen.movix_height_big:
				return R.dimen.movix_width_big;
			case R.dimen.movix_height_small:
				return R.dimen.movix_width_small;
			case R.dimen.movix_downloaded_height:
				return R.dimen.movix_downloaded_height;
		}
		// Resource ids are positive, so -1 cannot match a real dimension and tells
		// executeImageViewMeasured to give up.
		return -1;
	}

}
