// Stand-in for the Unity Ads SDK (an ad service that can't be had here): a banner that fetches
// nothing; it shows a dark-grey placeholder with "Ad" centred, sized to the banner size in dp,
// and load() reports success to its listener at once.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerClick(BannerView bannerAdView);

        void onBannerLeftApplication(BannerView bannerAdView);
    }

    private final String placementId;
    private final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
        setBackgroundColor(Color.DKGRAY);
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(12);
        addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public String getPlacementId() {
        return placementId;
    }

    /** Takes the banner out of its container and forgets its listener. */
    public void destroy() {
        listener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void load() {
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = Math.round(size.getWidth() * density);
        int h = Math.round(size.getHeight() * density);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
