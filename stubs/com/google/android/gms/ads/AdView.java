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
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("adSize".equals(attrs.getAttributeName(i))) {
					adSize = AdSize.parse(attrs.getAttributeValue(i));
				}
			}
		}
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	/** The ad size's width and height (a full width takes what the parent gives), within what the parent allows. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = adSize.isFullWidth() ? MeasureSpec.getSize(widthMeasureSpec) : adSize.getWidthInPixels(getContext());
		int height = adSize.getHeightInPixels(getContext());
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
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
