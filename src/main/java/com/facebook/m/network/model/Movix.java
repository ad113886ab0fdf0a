package com.facebook.m.network.model;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.Serializable;

/**
 * A movie: its title, year and poster.
 */
public class Movix implements Serializable {

	private final String title;
	private final int year;
	private final String posterUrl;

	public Movix(String title, int year, String posterUrl) {
		this.title = title;
		this.year = year;
		this.posterUrl = posterUrl;
	}

	/**
	 * Example: "<b>Title</b> (2019)", which reads "Title (2019)".
	 */
	public Spanned getTitleWithYearInHtml() {
		return Html.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b> (" + year + ")");
	}

	/**
	 * The decoded poster from Fresco's image pipeline, or null when the movie has none.
	 */
	public DataSource<CloseableReference<CloseableImage>> getPosterImageDataSource() {
		if (TextUtils.isEmpty(posterUrl))
			return null;
		return Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(posterUrl)), null);
	}
}
