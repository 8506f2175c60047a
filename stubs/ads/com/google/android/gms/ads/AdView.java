/*
 * Stand-in for the ads library's AdView (com.google.android.gms.ads), which is not served here:
 * an empty view where the ad would show. It takes the request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
