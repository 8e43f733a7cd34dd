/* Stand-in for the AdMob SDK's AdView (an ad service, not rebuilt): an empty view that shows no ads. */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	/**
	 * Ignores size and unit id.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Requests nothing: the stand-in has no ad server. */
	public void loadAd(AdRequest request) {
	}
}
