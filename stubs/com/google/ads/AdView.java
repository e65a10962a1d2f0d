// Stand-in for the ad SDK's banner view (ads are a service that is not rebuilt here): an empty
// View in the slot the screens give it. loadAd asks no server and shows nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    /**
     * The size and publisher ID are ignored, unlike in the SDK.
     */
    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shows no ad, so it takes no room from the screen.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }
}
