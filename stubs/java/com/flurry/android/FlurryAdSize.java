/* Stand-in for the Flurry ads SDK's FlurryAdSize (the real SDK is not available here). */
package com.flurry.android;

public enum FlurryAdSize {
	BANNER_TOP, BANNER_BOTTOM, FULLSCREEN
}
