/*
 * Keeps the process-wide trackedViews and listeners lists, which FrameUpdater and
 * RegisterListenerTask read and change directly. findViews finds a holder class and its instance
 * by reflection and caches both in static fields. readViewList then reads a declared field of that
 * instance, which may hold a List or a View array. Names given to reflection and logging come from
 * decodeString, and any failure in findViews is logged and produces an empty list.
 */
package com.dralatec.traceback.attribution;

import android.os.Build;
import android.view.View;

import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps track of the app's root views, read through reflection, and notifies registered
 * listeners when a root view is added or removed.
 */

public class ViewWatcher {
    /**
     * Set on the first read and made accessible, so later reads skip the getDeclaredField lookup.
     */
    private static Field viewsField;
    /**
     * Cached together with holderClass; both are looked up again whenever either one is null.
     */
    private static Object viewsHolder;
    private static Class holderClass;
    private static char[] decodeTable = {};
    private static int decodeShift = 86;
    private static boolean useDecodeTable = true;
    private static boolean useDecodeShift = true;
    /**
     * Receives notifications when a root view is added or removed.
     */
    public interface ViewListener {
        /**
         * Called when a view is added to the tree.
         * @param view The new view.
         */
        public void onViewAdded(View view);

        /**
         * Called when a view is removed from the tree.
         * @param view The removed view.
         */
        public void onViewRemoved(View view);

    }

    private static int counter = 0;
    private static int counterAlt = 1;
    private static ViewWatcher instance = null;

    /**
     * @return The singleton instance of the ViewWatcher that is shared across the entire app process.
     */
    public static ViewWatcher getInstance() {
        // Locking on the class object makes concurrent first calls create a single instance.
        synchronized(ViewWatcher.class) {
            if(instance == null) {
                instance = new ViewWatcher();
            }
        }
        return instance;
    }

    private ViewWatcher() { }

    /**
     * These are package-private plain ArrayLists with no synchronization of their own;
     * FrameUpdater appends to and removes from trackedViews, and it iterates listeners for each
     * change.
     */
    ArrayList trackedViews = new ArrayList();
    ArrayList listeners = new ArrayList();

    /**
     * Reads the current root views through reflection; returns an empty list when they can't be read.
     */
    static List<View> findViews() {
        try {
            // Both branches run the same lookup; below ICE_CREAM_SANDWICH neither runs, and the
            // method returns an empty list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                counterAlt = (counter + 41) % 128;
                if (holderClass == null || viewsHolder == null) {
                    holderClass = Class.forName(decodeString("").intern());
                    // The instance comes from a public no-argument method invoked with a null
                    // receiver, so that method must be static.
                    viewsHolder = holderClass.getMethod(decodeString("").intern()).invoke(null);
                }
                return readViewList(holderClass, viewsHolder);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                counterAlt = (counter + 41) % 128;
                if (holderClass == null || viewsHolder == null) {
                    holderClass = Class.forName(decodeString("").intern());
                    viewsHolder = holderClass.getMethod(decodeString("").intern()).invoke(null);
                }
                return readViewList(holderClass, viewsHolder);
            }
        } catch(Throwable e) {
            LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern() + e.getLocalizedMessage());
        }

        return new ArrayList<>();
    }

    /**
     * A List value is returned as is, a View array is wrapped by Arrays.asList into a fixed-size
     * list backed by that array, and any other value, including null, gives a new empty list.
     */
    private static List<View> readViewList(Class holder, Object holderInstance) throws Exception {
        if(viewsField == null) {
            counterAlt = (counter + 61) % 128;
            viewsField = holder.getDeclaredField(decodeString("").intern());
            viewsField.setAccessible(true);
        }

        Object views = viewsField.get(holderInstance);
        List<View> roots;
        if (views instanceof List) {
            counter = (counterAlt + 15) % 128;
            roots = (List) viewsField.get(holderInstance);
        } else if (views instanceof View[]) {
            counter = (counterAlt + 1) % 128;
            roots = Arrays.asList(((View[]) viewsField.get(holderInstance)));
        } else {
            roots = new ArrayList<View>();
        }

        return roots;
    }

    private static String decodeString(String s) {
        try {
            byte[] bytes = s.getBytes("");
            if (useDecodeShift) {
                counter = (counterAlt + 51) % 128;
                final int len = bytes.length;
                char[] chars = new char[len];
                for (int i = 0; i < len; i++) {
                    chars[i] = (char) (decodeTable[127 + bytes[len - 1 - i]] - decodeShift);
                }
                return new String(chars);
            } else if (useDecodeTable) {
                counterAlt = (counter + 55) % 128;
                final int len = ((Object[]) null).length;
                char[] chars = new char[len];
                for (int i = 0; i < len; i++) {
                    chars[i] = (char) (decodeTable[((char[]) null)[len - 1 - i] - 127] - decodeShift);
                }
                return new String(chars);
            } else {
                final int len = ((Object[]) null).length;
                char[] chars = new char[len];
                for (int i = 0; i < len; i++) {
                    counterAlt = (counter + 93) % 128;
                    chars[i] = (char) (decodeTable[((int[]) null)[len - 1 - i] - 127] - decodeShift);
                }
                return new String(chars);
            }
        } catch (Throwable e) {
            // rethrow always throws its argument, so this throw statement only satisfies the
            // compiler and is never reached.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
