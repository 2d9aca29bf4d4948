/*
 * Horizontal scroll view that copies its scroll position to one partner view. onScrollChanged
 * raises the partner's mScrollSync flag, scrolls the partner to the same x and y, then lowers the
 * flag, so the partner's own callback doesn't echo the scroll back.
 */
package com.app.xs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SyncHorizontalScrollView extends HorizontalScrollView {
    private SyncHorizontalScrollView partner;
    private boolean mScrollSync = false;

    public SyncHorizontalScrollView(Context context) {
        super(context);
    }
    public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPartner(SyncHorizontalScrollView partner) {
        this.partner = partner;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Linking scrolling in both directions needs setPartner called on each of the two views.
        if (partner != null && !mScrollSync) {
            partner.mScrollSync = true;
            partner.scrollTo(x, y);
            partner.mScrollSync = false;
        }
    }
}
