/*
 * Stand-in for the old ad SDK's AdView, which no registry reached here serves: it fetches no ad and
 * shows a plain grey placeholder of the banner's size instead.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private final AdSize size;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		this.size = size;
	}

	/**
	 * Shows grey and fetches no ad, unlike the SDK.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.GRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}
}
