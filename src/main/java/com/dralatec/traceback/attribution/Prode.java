package com.dralatec.traceback.attribution;

/**
 * Probes how the app was built.
 */
final class Prode {
    /**
     * @return whether the app's build kept the SDK's class names, so that the attribution SDKs'
     * classes are linked under their own names and their class literals reach them
     */
    static boolean 察覺() {
        return "Prode".equals(Prode.class.getSimpleName());
    }
}
