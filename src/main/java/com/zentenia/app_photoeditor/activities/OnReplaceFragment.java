/*
 * Callbacks a host activity provides for navigation, interstitial ads, photo selection, finishing
 * and replacing the shown screen.
 */
package com.zentenia.app_photoeditor.activities;

import android.os.Parcelable;

public interface OnReplaceFragment {
    void onNeedShowInterstitial(String adName);
    void onBack();
    void onSelectPhoto();
    void onSelectYourPhoto();
    void onFinish();
    void onReplace(String screen, String path, Parcelable[] imgUris, boolean startFromCamera, boolean returnToCameraActivity);
}
