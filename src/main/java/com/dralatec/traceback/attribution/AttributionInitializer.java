package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

import net.singular.sdk.Singular;

import org.json.JSONObject;

public abstract class AttributionInitializer {
  private static ReflectiveSdkResolver instance;

  private static long decodeKey = -1892704466895853537L;
  private static char[] decodeChars = new char[0];
  private static int decodeCounter = 0;
  private static int decodeState = 1;

  private static long reportDecodeKey = 1492633222944438410L;
  private static char[] reportDecodeChars = new char[0];

  public final void initialize(final Context context) {
    try {
      if (checkAppsFlyer()) {
        AttributionHelper.scheduleAttribution(context);
      }
      if (checkAdjust()) {
        AttributionReporter.scheduleAttributionReport();
      }
      if (checkKochava()) {
        KochavaIntegration.Configuration configuration = KochavaIntegration.getConfiguration();
        new Handler(Looper.getMainLooper()).post(
            new KochavaAttributionPoller(configuration));
      }
      if (checkSingular()) {
        int step = decodeState + 59;
        decodeCounter = step % 128;
        SingularIntegration.start();
      }
      new Handler(Looper.getMainLooper()).post(
          new SafeRunnable() {
            @Override
            public final void safeRun() {
              SharedPreferences trackingPreferences = DeviceInfoCollector.getTrackingPreferences(context);
              String traceBackParametersValue =
                  trackingPreferences.getString(decodeString('\u0000', 126, 8).intern(), null);

              if (traceBackParametersValue != null) {
                Map<String, String> attributionData = new HashMap<>();
                attributionData.put(decodeReportString('\ub109', 0, 8).intern(), traceBackParametersValue);
                attributionData.putAll(parseKeyValues(traceBackParametersValue));
                AdStorage.getInstance().store(decodeReportString('\u3516', 8, 2).intern(), attributionData, null);

                // Clear the stored value once it has been reported.
                storeValue(context, null);
              }
            }
          });
    } catch (Throwable e) {
      IntegrationUtils.sendErrorForIntegration(decodeString('\u0000', 0, 25).intern(),
          decodeString('\ud685', 25, 30).intern(), decodeString('\ue053', 55, 11).intern(), e);
    }
  }

  public static ReflectiveSdkResolver getInstance() {
    synchronized (AttributionInitializer.class) {
      if (instance == null) {
        if (BuildProbe.classNamesKept()) {
          instance = new DirectSdkResolver();
        } else {
          instance = new ReflectiveSdkResolver();
        }
      }
    }
    return instance;
  }

  public static void reportAttribution(Context context, JSONObject appsFlyerConversionData) {
    try {
      if (((AttributionInitializer) getInstance()).checkAppsFlyer()) {
        AttributionHelper.putAppsFlyerUid(context, appsFlyerConversionData);
      }
    } catch (Throwable e) {
      IntegrationUtils.sendErrorForIntegration(decodeString('\u0000', 0, 25).intern(),
          decodeString('\u0000', 66, 26).intern(), decodeString('\u0000', 92, 9).intern(), e);
    }
  }

  // XOR-decodes a slice of decodeChars.
  static String decodeString(char s, int offset, int key) {
    char[] chars = new char[key];

    for (int idx = 0; idx < key; ++idx) {
      int step = decodeCounter + 11;
      decodeState = step % 128;
      chars[idx] = (char) (decodeChars[offset + idx] ^ idx * decodeKey ^ s);
    }

    return new String(chars);
  }

  // XOR-decodes a slice of reportDecodeChars, used by the stored parameters report.
  private static String decodeReportString(char s, int offset, int key) {
    char[] chars = new char[key];

    for (int idx = 0; idx < key; ++idx) {
      chars[idx] = (char) (reportDecodeChars[offset + idx] ^ idx * reportDecodeKey ^ s);
    }

    return new String(chars);
  }

  private static HashMap parseKeyValues(String traceBackParametersValue) {
    HashMap<String, String> keyValues = new HashMap<>();
    String[] parts = traceBackParametersValue.split(decodeString('\u0000', 101, 1).intern());
    for (String propertyPart : parts) {
      try {
        String[] keyValuePart = propertyPart.split(decodeString('\u0f08', 102, 1).intern());
        keyValues.put(keyValuePart[0], keyValuePart[1]);
      } catch (Exception e) {
        LogUtils.LogError(decodeString('\u0000', 0, 25).intern(),
            decodeString('\u5bea', 103, 23).intern() + propertyPart, e);
      }
    }
    return keyValues;
  }

  public static boolean hasStoredValue(Context context) {
    SharedPreferences trackingPreferences = DeviceInfoCollector.getTrackingPreferences(context);
    return trackingPreferences.getString(decodeString('\u0000', 126, 8).intern(), null) != null;
  }

  public static void storeValue(Context context, String attributionId) {
    SharedPreferences trackingPreferences = DeviceInfoCollector.getTrackingPreferences(context);
    trackingPreferences.edit().putString(decodeString('\u0000', 126, 8).intern(), attributionId).commit();
  }

  private boolean checkAppsFlyer() {
    boolean appsFlyer = false;
    try {
      getAppsFlyerClass();
      LogUtils.LogDebug(decodeString('\u0000', 0, 25).intern(), decodeString('\ufbc3', 134, 23).intern());
      appsFlyer = true;
    } catch (Throwable e) {
      LogUtils.LogDebug(decodeString('\u0000', 0, 25).intern(), decodeString('\u4cee', 157, 28).intern());
    }
    return appsFlyer;
  }

  private boolean checkAdjust() {
    boolean adjust = false;
    try {
      getAdjustClass();
      LogUtils.LogDebug(decodeString('\u0000', 0, 25).intern(), decodeString('\u0000', 185, 20).intern());
      adjust = true;
    } catch (Throwable e) {
      LogUtils.LogDebug(decodeString('\u0000', 0, 25).intern(), decodeString('\u9378', 205, 25).intern());
    }
    return adjust;
  }

  private boolean checkKochava() {
    boolean kochava = false;
    try {
      getKochavaClass();
      LogUtils.LogDebug(decodeString('\u0000', 0, 25).intern(), decodeString('\u0000', 230, 21).intern());
      kochava = true;
    } catch (Throwable e) {
      LogUtils.LogDebug(decodeString('\u0000', 0, 25).intern(), decodeString('\u1ac6', 251, 26).intern());
    }
    return kochava;
  }

  private boolean checkSingular() {
    boolean singular = false;
    try {
      getSingularClass();
      LogUtils.LogDebug(decodeString('\u0000', 0, 25).intern(), decodeString('\ueab0', 277, 22).intern());
      singular = true;
    } catch (Throwable e) {
      LogUtils.LogDebug(decodeString('\u0000', 0, 25).intern(), decodeString('\u0000', 299, 27).intern());
    }
    return singular;
  }

  protected abstract Class getAppsFlyerClass() throws ClassNotFoundException;

  protected abstract Class getKochavaClass() throws ClassNotFoundException;

  protected abstract Class getSingularClass() throws ClassNotFoundException;

  protected abstract Class getAdjustClass() throws ClassNotFoundException;

  // Looks up the attribution SDK classes by their encoded names.
  static class ReflectiveSdkResolver extends AttributionInitializer {
    private static char[] nameChars = new char[0];
    private static int nameCounter = 0;
    private static int nameState = 1;

    private static String decodeName(int[] params, String mask, boolean reverse) {
      try {
        byte[] maskBytes;
        if (mask != null) {
          maskBytes = mask.getBytes("");
        } else {
          maskBytes = null;
        }
        int offset = params[0];
        int len = params[1];
        int shift = params[2];
        int splitPoint = params[3];
        char[] ciphertext = new char[len];
        System.arraycopy(nameChars, offset, ciphertext, 0, len);

        char[] string;
        if (maskBytes != null) {
          string = new char[len];
          char prev = 0;
          for (int idx = 0; idx < len; idx++) {
            if (maskBytes[idx] == 1) {
              int step = nameCounter + 89;
              nameState = step % 128;
              string[idx] = (char) ((ciphertext[idx] << 1) + 1 - prev);
            } else {
              string[idx] = (char) ((ciphertext[idx] << 1) - prev);
            }
            prev = string[idx];
          }
        } else {
          string = ciphertext;
        }

        if (splitPoint > 0) {
          char[] tmp = new char[len];
          System.arraycopy(string, 0, tmp, 0, len);
          System.arraycopy(tmp, 0, string, len - splitPoint, splitPoint);
          System.arraycopy(tmp, splitPoint, string, 0, len - splitPoint);
        }

        char[] result;
        if (reverse) {
          int step = nameState + 85;
          nameCounter = step % 128;
          result = new char[len];
          for (int idx = 0; idx < len; idx++) {
            int loopStep = nameCounter + 111;
            nameState = loopStep % 128;
            result[idx] = string[len - idx - 1];
          }
        } else {
          result = string;
        }

        if (shift > 0) {
          for (int idx = 0; idx < len; idx++) {
            result[idx] -= shift;
          }
        }

        return new String(result);
      } catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    }

    private ReflectiveSdkResolver() {}

    @Override
    protected Class getAppsFlyerClass() throws ClassNotFoundException {
      return Class.forName(decodeName(new int[]{}, "", false).intern());
    }

    @Override
    protected Class getAdjustClass() throws ClassNotFoundException {
      return Class.forName(decodeName(new int[]{}, "", true).intern());
    }

    @Override
    protected Class getKochavaClass() throws ClassNotFoundException {
      return Class.forName(decodeName(new int[]{}, "", false).intern());
    }

    @Override
    protected Class getSingularClass() throws ClassNotFoundException {
      return Class.forName(decodeName(new int[]{}, null, true).intern());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  // Uses the attribution SDK classes linked into the app.
  static final class DirectSdkResolver extends ReflectiveSdkResolver {
    private DirectSdkResolver() {
      super();
    }

    @Override
    protected final Class getAppsFlyerClass() throws ClassNotFoundException {
      return AppsFlyerLib.class;
    }

    @Override
    protected final Class getAdjustClass() throws ClassNotFoundException {
      return Adjust.class;
    }

    @Override
    protected final Class getKochavaClass() throws ClassNotFoundException {
      return Tracker.class;
    }

    @Override
    protected final Class getSingularClass() throws ClassNotFoundException {
      return Singular.class;
    }
  }
}
