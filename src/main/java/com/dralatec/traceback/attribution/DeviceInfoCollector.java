package com.dralatec.traceback.attribution;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, crypto and request helpers of the SDK.
 */
final class DeviceInfoCollector {
    private static final String TAG = "DeviceInfoCollector";
    // The advertising id service of Google Play services and the call that reads the id
    private static final String AD_ID_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String AD_ID_PACKAGE = "com.google.android.gms";
    private static final String AD_ID_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int AD_ID_TRANSACTION = 1;

    static long getTimestamp() {
        return currentTimeMillis();
    }

    static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    static void registerEventReceiver(Context context, String name, LocalEvent event) {
        Utils.registerEventReceiver(context, name, event);
    }

    /**
     * Reads the device's advertising id from Google Play services. Blocks, so it must not run on
     * the main thread.
     *
     * @return the id, or null when the device has no such service
     */
    static String resolveAdvertisingId(Context context) {
        final LinkedBlockingQueue<IBinder> services = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                services.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(new Intent(AD_ID_ACTION).setPackage(AD_ID_PACKAGE), connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            IBinder service = services.poll(10, TimeUnit.SECONDS);
            if (service == null) {
                return null;
            }
            request.writeInterfaceToken(AD_ID_INTERFACE);
            service.transact(AD_ID_TRANSACTION, request, reply, 0);
            reply.readException();
            return reply.readString();
        } catch (InterruptedException | RemoteException e) {
            LogUtils.LogError(TAG, "Could not read the advertising id", e);
            return null;
        } finally {
            request.recycle();
            reply.recycle();
            context.unbindService(connection);
        }
    }

    /**
     * Decrypts a value from the server: Base64 AES/CBC data, with the SHA-256 of the key as the
     * AES key and a Base64 iv.
     *
     * @param encrypted "true" when the data is encrypted; other data is returned as it is
     */
    static String decryptAes(String data, String key, String iv, String encrypted) throws GeneralSecurityException {
        if (!Boolean.parseBoolean(encrypted)) {
            return data;
        }
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * Signs a request body with the app's secret key.
     *
     * @return the HMAC-SHA256 of the text, in hex
     */
    static String computeHmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Config.getInstance().getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the data that a request to the server sends.
     *
     * @param withDevice        whether to add the device's model, system version and app package
     * @param withAdvertisingId whether to add the advertising id, which blocks
     */
    static JSONObject buildDeviceInfo(JSONObject base, boolean withDevice, boolean withAdvertisingId) throws JSONException {
        JSONObject info = IntegrationUtils.copyJSONObject(base);
        Context context = Config.getInstance().getContext();
        if (withDevice) {
            info.put("model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("package", context.getPackageName());
        }
        if (withAdvertisingId) {
            info.put("advertising_id", resolveAdvertisingId(context));
        }
        return info;
    }

    /**
     * Sends a request to the server in the background; when offline, it waits for a network.
     *
     * @param usePost whether to post the device info rather than fetch the url
     */
    static void requestInternal(String url, ResponseCallback callback, boolean usePost) {
        executeTask(new AttributionTask(url, callback, usePost), url, callback);
    }

    static void executeTask(AsyncTask<Object, ?, ?> task, Object... args) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * @return the SDK's own preferences of the tracking data
     */
    static SharedPreferences getTrackingPreferences(Context context) {
        return context.getSharedPreferences("traceback_tracking", Context.MODE_PRIVATE);
    }
}
