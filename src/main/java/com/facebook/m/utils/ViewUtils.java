package com.facebook.m.utils;

import core.sdk.R;
import core.sdk.base.MyApplication;
import core.sdk.utils.ApplicationUtil;

public class ViewUtils {

    /**
     * Read when the class loads, so MyApplication.mContext must already be set before ViewUtils is
     * first used.
     */
    public static int defaultBackgroundColor = MyApplication.mContext.getResources().getColor(R.color.transparentBlack95);

    public static float getWidthItemView(int spanCount) {
	int width = ApplicationUtil.getWidthScreen(MyApplication.mContext);
	float columnSpacing = MyApplication.mContext.getResources().getDimension(com.prohd.movies.R.dimen.space_04dp);
	// Integer division first, then spacing on both sides. Example: width 1080, spanCount 3,
	// spacing 4px gives 360 - 8 = 352. spanCount must be non-zero.
	return (width / spanCount) - (columnSpacing * 2);
    }
}
