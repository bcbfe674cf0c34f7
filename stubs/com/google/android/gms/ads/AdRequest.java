/*
 * Builder here has no setters and build gives an empty request, unlike the library's builder.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request: it carries nothing, as no ad network is reached.
 */
public class AdRequest
{
	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
