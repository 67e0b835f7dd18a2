// Compile-only helper of the hidden string decoders: it decodes nothing, since the owner keeps
// the SDK's own strings hidden. A decoder that reaches it stops here.
package com.dralatec.traceback.attribution;

final class LongCipher {
    static char[] expand(long key, char[] data) {
        throw new UnsupportedOperationException("Hidden strings are not decoded");
    }
}
