package com.taltator.addapptr.module;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * Watches the view a native ad is shown in and reports one impression once the view has been
 * shown with at least minVisiblePercent of its area for minVisibleMillis. With (0, 0) the
 * impression is reported as soon as the view is shown. The view is checked on the main thread
 * while the tracker is attached and not paused.
 */
public class NativeAdViewImpressionTracker {
    private static final long CHECK_INTERVAL_MILLIS = 100;

    private final int minVisiblePercent;
    private final int minVisibleMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAdViewImpressionListener listener;
    private View view;
    private long visibleSince = -1;
    private boolean impressionDetected;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (!isVisibleEnough()) {
                visibleSince = -1;
            } else {
                long now = SystemClock.uptimeMillis();
                if (visibleSince < 0) {
                    visibleSince = now;
                }
                if (now - visibleSince >= minVisibleMillis) {
                    impressionDetected = true;
                    listener.onImpressionDetected();
                    return;
                }
            }
            handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
        }
    };

    public NativeAdViewImpressionTracker(int minVisiblePercent, int minVisibleMillis, NativeAdViewImpressionListener listener) {
        this.minVisiblePercent = minVisiblePercent;
        this.minVisibleMillis = minVisibleMillis;
        this.listener = listener;
    }

    /**
     * Starts watching the view.
     */
    public void attachToView(View view) {
        this.view = view;
        resume();
    }

    /**
     * Restarts checking after pause. Does nothing before attachToView, after destroy, or once the
     * impression was reported.
     */
    public void resume() {
        pause();
        if (view != null && !impressionDetected) {
            handler.post(check);
        }
    }

    /**
     * Stops checking. The visible time counted so far is dropped.
     */
    public void pause() {
        handler.removeCallbacks(check);
        visibleSince = -1;
    }

    /**
     * Stops checking for good and drops the view and the listener.
     */
    public void destroy() {
        pause();
        view = null;
        listener = null;
    }

    private boolean isVisibleEnough() {
        if (!view.isShown()) {
            return false;
        }
        long area = (long) view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        long visiblePercent = area > 0 && view.getGlobalVisibleRect(visible)
                ? 100L * visible.width() * visible.height() / area : 0;
        return visiblePercent >= minVisiblePercent;
    }

    /**
     * Told once, on the main thread, when the impression is detected.
     */
    public interface NativeAdViewImpressionListener {
        void onImpressionDetected();
    }
}
