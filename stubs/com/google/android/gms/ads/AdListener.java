/*
 * Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads
 * (com.google.android.gms:play-services-ads:8.4.0): the callbacks an AdView gives.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
