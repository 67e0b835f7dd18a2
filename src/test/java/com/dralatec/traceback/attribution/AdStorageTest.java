/*
 * Checks that AdStorage gets the advertising id from the id service and hands it to the callback
 * on the main thread, and that when the service cannot be bound the callback is still called, with
 * null.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdStorageTest {
    @Before
    public void setUp() {
        Config.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void advertisingIdIsDeliveredOnTheMainThread() throws Exception {
        // Robolectric binds the id service's start intent to this fake Binder, which checks the
        // interface token and then answers every transaction code with no exception and one fixed
        // id string.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        reply.writeNoException();
                        reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                        return true;
                    }
                });
        // One-element arrays let the lambda store its results, since it can only capture
        // effectively final locals.
        final String[] uid = new String[1];
        final Thread[] thread = new Thread[1];

        AdStorage.getInstance().requestAdvertisingId(id -> {
            uid[0] = id;
            thread[0] = Thread.currentThread();
        });
        // Up to 500 rounds of 10 ms, about 5 seconds, each idling the main looper so a callback
        // posted there can run; the loop ends early once the callback has recorded its thread.
        for (int i = 0; i < 500 && thread[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", uid[0]);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
    }

    @Test
    public void withoutTheServiceNoIdIsDelivered() throws Exception {
        // Binding to this action fails here; uid starts as "unset" so a callback that never ran is
        // told apart from one given null.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        final boolean[] delivered = new boolean[1];
        final String[] uid = {"unset"};
        AdStorage.getInstance().requestAdvertisingId(id -> {
            uid[0] = id;
            delivered[0] = true;
        });
        for (int i = 0; i < 500 && !delivered[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(null, uid[0]);
    }
}
