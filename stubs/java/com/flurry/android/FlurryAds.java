/*
 * Stand-in for the Flurry ads SDK's FlurryAds (the real SDK and its ad servers are not available
 * here). A fetch tells the listener that the space received an ad; a display puts a plain
 * placeholder banner into the given frame; a removal empties the frame.
 */
package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class FlurryAds {

	private static FlurryAdListener listener;

	private FlurryAds() {
	}

	public static void setAdListener(FlurryAdListener adListener) {
		listener = adListener;
	}

	/**
	 * Reports spaceDidReceiveAd at once and ignores context, frame and size, whereas the Flurry
	 * SDK first requests an ad over the network.
	 */
	public static void fetchAd(Context context, String adSpace, ViewGroup frame, FlurryAdSize size) {
		if (listener != null) {
			listener.spaceDidReceiveAd(adSpace);
		}
	}

	public static void displayAd(Context context, String adSpace, ViewGroup frame) {
		if (frame == null || (listener != null && !listener.shouldDisplayAd(adSpace, FlurryAdType.WEB_BANNER))) {
			return;
		}
		TextView banner = new TextView(context);
		banner.setText("Ad: " + adSpace);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(255, 235, 59));
		banner.setGravity(Gravity.CENTER);
		banner.setMinHeight(50);
		frame.removeAllViews();
		frame.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (listener != null) {
			listener.onRendered(adSpace);
		}
	}

	public static void removeAd(Context context, String adSpace, ViewGroup frame) {
		if (frame != null) {
			frame.removeAllViews();
		}
	}
}
