// Compile-only helper of the hidden string decoders: it decodes nothing, since the owner keeps
// the SDK's own strings hidden. A decoder that reaches it stops here.
package com.dralatec.traceback.attribution;

final class KeyStream {
    static void advance(char[] keyState, char[] seedState, int index) {
        throw new UnsupportedOperationException("Hidden strings are not decoded");
    }
}
