// Stand-in for the RevMob SDK's listener types, not the real SDK.
package rm.com.android.sdk;

public class RmListener {

    /** Told on the main thread whether a cache request got an ad. */
    public interface Cache {
        void onRmAdReceived();

        void onRmAdNotReceived(String reason);
    }
}
