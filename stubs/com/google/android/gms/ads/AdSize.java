/*
 * Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads
 * (com.google.android.gms:play-services-ads:8.4.0): the size of a banner in dp, which the
 * stand-in AdView takes on the screen (it shows no ad in it).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LARGE_BANNER = new AdSize(320, 100);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isFullWidth() {
		return width == FULL_WIDTH;
	}

	public boolean isAutoHeight() {
		return height == AUTO_HEIGHT;
	}

	/** The screen's width for a full-width size. */
	public int getWidthInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return isFullWidth() ? metrics.widthPixels : Math.round(width * metrics.density);
	}

	/** An automatic height is 32, 50 or 90 dp as the screen is up to 400 dp high, up to 720 dp, or more. */
	public int getHeightInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dp = height;
		if (isAutoHeight()) {
			int screen = Math.round(metrics.heightPixels / metrics.density);
			dp = (screen <= 400) ? 32 : (screen <= 720) ? 50 : 90;
		}
		return Math.round(dp * metrics.density);
	}

	/** A size as the ads:adSize attribute writes it: a constant's name (BANNER, ...) or WIDTHxHEIGHT in dp, FULL_WIDTH and AUTO_HEIGHT allowed; null if it is neither. */
	static AdSize parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		switch (s) {
			case "BANNER": return BANNER;
			case "FULL_BANNER": return FULL_BANNER;
			case "LARGE_BANNER": return LARGE_BANNER;
			case "LEADERBOARD": return LEADERBOARD;
			case "MEDIUM_RECTANGLE": return MEDIUM_RECTANGLE;
			case "WIDE_SKYSCRAPER": return WIDE_SKYSCRAPER;
			case "SMART_BANNER": return SMART_BANNER;
			default: break;
		}
		String[] parts = s.split("[xX]");
		if (parts.length != 2) {
			return null;
		}
		try {
			int w = "FULL_WIDTH".equals(parts[0]) ? FULL_WIDTH : Integer.parseInt(parts[0]);
			int h = "AUTO_HEIGHT".equals(parts[1]) ? AUTO_HEIGHT : Integer.parseInt(parts[1]);
			return new AdSize(w, h);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return (isFullWidth() ? "FULL_WIDTH" : Integer.toString(width)) + "x" + (isAutoHeight() ? "AUTO_HEIGHT" : Integer.toString(height));
	}
}
