package core.sdk.utils;

import android.graphics.Bitmap;

public class BitmapManager {

	/**
	 * Scales the bitmap, aspect kept, so that its longer side is at most maxImageSize.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
		float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
		if (ratio >= 1)
			return realImage;
		int width = Math.round(ratio * realImage.getWidth());
		int height = Math.round(ratio * realImage.getHeight());
		return Bitmap.createScaledBitmap(realImage, width, height, filter);
	}
}
