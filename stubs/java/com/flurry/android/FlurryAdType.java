/* Stand-in for the Flurry ads SDK's FlurryAdType (the real SDK is not available here). */
package com.flurry.android;

public enum FlurryAdType {
	WEB_BANNER, WEB_TAKEOVER, VIDEO_TAKEOVER
}
