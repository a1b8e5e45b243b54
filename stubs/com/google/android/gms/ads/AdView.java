/*
 * Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads
 * (com.google.android.gms:play-services-ads:8.4.0), which needs Google Play services on the device
 * and Google's ad servers: neither is here. It loads no ad: loadAd tells the listener, on the main
 * thread, that no ad was loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The room of the banner that the layout asks for (ads:adSize="BANNER", 50dp high); no ad shows in it. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.round(50 * getResources().getDisplayMetrics().density), heightMeasureSpec));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		listener = null;
	}
}
