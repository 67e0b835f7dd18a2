// Compile-only helper of the hidden string decoders: it decodes nothing, since the owner keeps
// the SDK's own strings hidden. A decoder that reaches it stops here.
package com.dralatec.traceback.attribution;

final class PairCipher {
    static void decipher(char[] pair, char key0, char key1, char key2, char key3) {
        throw new UnsupportedOperationException("Hidden strings are not decoded");
    }
}
