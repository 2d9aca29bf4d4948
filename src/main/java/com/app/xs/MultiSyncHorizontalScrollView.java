/*
 * Horizontal scroll views that scroll together: when one moves, every other registered instance is
 * scrolled to the same x. Instances join a static set when constructed and when attached to a
 * window, and leave it when detached.
 */
package com.app.xs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.HashSet;
import java.util.Set;

public class MultiSyncHorizontalScrollView extends HorizontalScrollView {

  // Harus static agar sinkronisasi antar seluruh rowScrollView berjalan
  private static final Set<MultiSyncHorizontalScrollView> syncedScrollViews = new HashSet<>();
  /**
   * True only while syncTo is moving this view, so its own onScrollChanged does not send the move
   * back to the others and start a loop.
   */
  private boolean programmaticScroll = false;

  public MultiSyncHorizontalScrollView(Context context) {
    super(context);
    syncedScrollViews.add(this);
  }

  public MultiSyncHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    syncedScrollViews.add(this);
  }

  public MultiSyncHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    syncedScrollViews.add(this);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (!programmaticScroll) {
      for (MultiSyncHorizontalScrollView view : syncedScrollViews) {
        if (view != this) {
          view.syncTo(l);
        }
      }
    }
  }

  /**
   * The flag can be cleared right after scrollTo because scrollTo reports any change synchronously
   * through onScrollChanged; if the position does not change, there is no callback at all.
   */
  public void syncTo(int x) {
    programmaticScroll = true;
    scrollTo(x, 0);
    programmaticScroll = false;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    syncedScrollViews.add(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    syncedScrollViews.remove(this);
  }
}
