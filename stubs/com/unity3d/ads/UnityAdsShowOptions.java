// Stand-in for the Unity Ads SDK (an ad service that can't be had here): show options, carries nothing.
package com.unity3d.ads;

public class UnityAdsShowOptions {
    public UnityAdsShowOptions() {
    }
}
