/*
 * Formats byte counts as megabyte text for a download's progress line.
 */
package core.sdk.utils;

import java.util.Locale;

public class ConvertValueUtil {

	/**
	 * Example: 1572864 of 3145728 bytes gives "1.5 MB / 3.0 MB".
	 */
	public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
		return toMegabytes(currentBytes) + " / " + toMegabytes(totalBytes);
	}

	private static String toMegabytes(long bytes) {
		// Divides by 1048576, so 300000 bytes gives 0.286, printed as "0.3 MB"; Locale.US keeps
		// the decimal separator a dot.
		return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
	}
}
