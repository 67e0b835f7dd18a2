package com.dralatec.traceback.attribution;

/**
 * Probes how the app was built.
 */
final class BuildProbe {
    /**
     * @return whether the app's build kept the SDK's class names, so that the attribution SDKs'
     * classes are linked under their own names and their class literals reach them
     */
    static boolean classNamesKept() {
        return "BuildProbe".equals(BuildProbe.class.getSimpleName());
    }
}
