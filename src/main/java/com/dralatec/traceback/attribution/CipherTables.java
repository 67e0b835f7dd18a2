// Compile-only helper of the hidden string decoders: its tables are empty, like the decoders'
// own, since the owner keeps the SDK's strings hidden. A decoder that reaches them stops here.
package com.dralatec.traceback.attribution;

final class CipherTables {
    static final CipherTables instance = new CipherTables();

    final int[][] tables = {{}, {}, {}, {}};
}
