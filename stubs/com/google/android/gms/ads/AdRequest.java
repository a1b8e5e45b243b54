/*
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads
 * (com.google.android.gms:play-services-ads:8.4.0): a request that the stand-in AdView answers
 * with no ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
