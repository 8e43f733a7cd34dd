/* Stand-in for the AdMob SDK's AdRequest (an ad service, not rebuilt). */
package com.google.ads;

public class AdRequest {
}
