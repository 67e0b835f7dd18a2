package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import com.dralatec.traceback.FrameListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the app's view trees and calls its frame listeners on each frame.
 */
final class ViewHookManager {
    private static final List<FrameListener> frameListeners = new ArrayList<>();

    private static final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            Choreographer.getInstance().postFrameCallback(this);
            for (FrameListener listener : new ArrayList<>(frameListeners)) {
                listener.onFrameChanged();
            }
        }
    };

    /**
     * Calls the listener on each frame from now on. Must be called on the main thread.
     */
    static void addFrameListener(FrameListener listener) {
        frameListeners.add(listener);
        if (frameListeners.size() == 1) {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    /**
     * Finds the views of a class in an activity's window.
     *
     * @param depth     how many levels below the window's root to search, -1 for all
     * @param viewId    the resource name of the views' id, or null for any
     * @param recursive whether to search all levels whatever the depth
     * @param exact     whether a view's class must be the given one rather than a subclass of it
     * @param found     the list to add the views to, or null for a new one
     */
    static ArrayList<View> findViews(Activity activity, Class clazz, int depth, String viewId,
                                     boolean recursive, boolean exact, ArrayList<View> found) {
        ArrayList<View> result = found != null ? found : new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), clazz, recursive ? -1 : depth, viewId, null, exact, result);
        return result;
    }

    /**
     * Finds the views of a class below a view.
     *
     * @param viewTag   the tag of the views, or null for any
     * @param recursive whether to search all levels below the view, or its children only
     * @param exact     whether a view's class must be the given one rather than a subclass of it
     * @param found     the list to add the views to, or null for a new one
     */
    static List<View> findDescendantViews(View root, Class clazz, String viewTag, boolean recursive,
                                          boolean exact, List<View> found) {
        List<View> result = found != null ? found : new ArrayList<View>();
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), clazz, recursive ? -1 : 0, null, viewTag, exact, result);
            }
        }
        return result;
    }

    private static void collect(View view, Class clazz, int depth, String viewId, String viewTag,
                                boolean exact, List<View> result) {
        boolean classMatches = exact ? view.getClass().equals(clazz) : clazz.isInstance(view);
        if (classMatches && (viewId == null || viewId.isEmpty() || viewId.equals(idName(view)))
                && (viewTag == null || viewTag.isEmpty() || viewTag.equals(view.getTag()))) {
            result.add(view);
        }
        if (depth != 0 && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), clazz, depth - 1, viewId, viewTag, exact, result);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }
}
