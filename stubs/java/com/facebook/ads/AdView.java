// Stand-in for the Audience Network banner view: an empty, zero-height View because no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        // Hidden from the start, while the SDK's view stays visible to show its banner.
        setVisibility(GONE);
    }

    /** No ad service: nothing is requested and the view stays empty. */
    public void loadAd() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
