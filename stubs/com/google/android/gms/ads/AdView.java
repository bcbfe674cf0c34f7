package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner view: no ad network is reached. A loaded request shows a
 * plain "Ad" placeholder in the banner's place.
 */
public class AdView extends TextView
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The library's AdView is a ViewGroup whose loadAd fetches an ad asynchronously. Here it is a
	 * TextView that sets its text immediately and ignores the request.
	 */
	public void loadAd(AdRequest request)
	{
		setText("Ad");
	}
}
