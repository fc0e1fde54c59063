/*
 * Stand-in for the ad SDK's AdView (an ad service is not rebuilt here). The app only declares
 * fields of this type and never shows an ad, so the class is empty.
 */
package com.google.android.gms.ads;

public class AdView {
}
