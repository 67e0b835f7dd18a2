/*
 * Builds a fixed set of strings once, when the class is first initialized, by decoding slices of
 * one shared character table and publishing each result as a public static field. The static
 * initializer first fills the table and seed through initXorKey, then calls decode once per field
 * with a per-string key, a start offset and a length, and interns each result. Decode only reads
 * the table and the seed, so the order of calls matters: initXorKey must run before the first
 * decode.
 */
package com.dralatec.traceback.attribution;

/**
 * Holds only static members, and final keeps it from being subclassed.
 */
public final class StringTable {

    /**
     * Source table for every string. Each decode call reads from offset through offset plus length
     * minus one, so that whole range must lie inside this array or the read throws
     * ArrayIndexOutOfBoundsException.
     */
    private static char xorKeyChars[];
    /**
     * Multiplied by the character position inside decode. The product wraps in 64-bit arithmetic,
     * and only its low 16 bits survive the cast to char, so one seed gives a different mask at
     * each position.
     */
    private static long xorKeySeed;

    /**
     * The static initializer assigns the eighty fields once each, in numbered order. They are
     * public and not final, so code elsewhere can read them and could also reassign them after
     * initialization.
     */
    public static String decodedString01;
    public static String decodedString02;
    public static String decodedString03;
    public static String decodedString04;
    public static String decodedString05;
    public static String decodedString06;
    public static String decodedString07;
    public static String decodedString08;
    public static String decodedString09;
    public static String decodedString10;
    public static String decodedString11;
    public static String decodedString12;
    public static String decodedString13;
    public static String decodedString14;
    public static String decodedString15;
    public static String decodedString16;
    public static String decodedString17;
    public static String decodedString18;
    public static String decodedString19;
    public static String decodedString20;
    public static String decodedString21;
    public static String decodedString22;
    public static String decodedString23;
    public static String decodedString24;
    public static String decodedString25;
    public static String decodedString26;
    public static String decodedString27;
    public static String decodedString28;
    public static String decodedString29;
    public static String decodedString30;
    public static String decodedString31;
    public static String decodedString32;
    public static String decodedString33;
    public static String decodedString34;
    public static String decodedString35;
    public static String decodedString36;
    public static String decodedString37;
    public static String decodedString38;
    public static String decodedString39;
    public static String decodedString40;
    public static String decodedString41;
    public static String decodedString42;
    public static String decodedString43;
    public static String decodedString44;
    public static String decodedString45;
    public static String decodedString46;
    public static String decodedString47;
    public static String decodedString48;
    public static String decodedString49;
    public static String decodedString50;
    public static String decodedString51;
    public static String decodedString52;
    public static String decodedString53;
    public static String decodedString54;
    public static String decodedString55;
    public static String decodedString56;
    public static String decodedString57;
    public static String decodedString58;
    public static String decodedString59;
    public static String decodedString60;
    public static String decodedString61;
    public static String decodedString62;
    public static String decodedString63;
    public static String decodedString64;
    public static String decodedString65;
    public static String decodedString66;
    public static String decodedString67;
    public static String decodedString68;
    public static String decodedString69;
    public static String decodedString70;
    public static String decodedString71;
    public static String decodedString72;
    public static String decodedString73;
    public static String decodedString74;
    public static String decodedString75;
    public static String decodedString76;
    public static String decodedString77;
    public static String decodedString78;
    public static String decodedString79;
    public static String decodedString80;

    static {
        // Must run first because decode dereferences xorKeyChars and reads xorKeySeed; before this
        // call the array is null and decoding would throw NullPointerException.
        initXorKey();
        // Slices are laid out in order through the table. This one covers positions 0 to 46, the
        // next starts at 47 and takes 48 characters to end at 94, and the third starts at 95.
        // Interning returns the pooled instance, so an equal string constant elsewhere is the same
        // object.
        decodedString01 = decode((char) 0, 0, 47).intern();
        decodedString02 = decode((char) 0, 47, 48).intern();
        decodedString03 = decode((char) 15379, 95, 48).intern();
        decodedString04 = decode((char) 17127, 143, 48).intern();
        decodedString05 = decode((char) 37719, 191, 48).intern();
        decodedString06 = decode((char) 23733, 239, 50).intern();
        // A key of zero leaves every character unchanged by the final XOR, so a string like this
        // one depends only on its table slice and the seed mask.
        decodedString07 = decode((char) 0, 289, 58).intern();
        decodedString08 = decode((char) 30759, 347, 54).intern();
        decodedString09 = decode((char) 11316, 401, 59).intern();
        decodedString10 = decode((char) 57581, 460, 43).intern();
        decodedString11 = decode((char) 57596, 503, 52).intern();
        decodedString12 = decode((char) 0, 555, 51).intern();
        decodedString13 = decode((char) 23233, 606, 48).intern();
        decodedString14 = decode((char) 63486, 654, 48).intern();
        decodedString15 = decode((char) 31057, 702, 49).intern();
        decodedString16 = decode((char) 48083, 751, 52).intern();
        decodedString17 = decode((char) 38446, 803, 48).intern();
        // Each call passes an explicit offset instead of summing earlier lengths, so changing one
        // entry's length does not move the others, but a longer slice must not run into the next
        // entry's offset.
        decodedString18 = decode((char) 31864, 851, 8).intern();
        decodedString19 = decode((char) 1495, 859, 10).intern();
        decodedString20 = decode((char) 25739, 869, 8).intern();
        decodedString21 = decode((char) 59419, 877, 11).intern();
        decodedString22 = decode((char) 0, 888, 4).intern();
        decodedString23 = decode((char) 54723, 892, 4).intern();
        decodedString24 = decode((char) 0, 896, 4).intern();
        decodedString25 = decode((char) 0, 900, 2).intern();
        decodedString26 = decode((char) 0, 902, 3).intern();
        decodedString27 = decode((char) 0, 905, 13).intern();
        decodedString28 = decode((char) 0, 918, 13).intern();
        decodedString29 = decode((char) 22987, 931, 9).intern();
        decodedString30 = decode((char) 40146, 940, 8).intern();
        decodedString31 = decode((char) 0, 948, 7).intern();
        decodedString32 = decode((char) 29046, 955, 8).intern();
        decodedString33 = decode((char) 0, 963, 6).intern();
        decodedString34 = decode((char) 39324, 969, 6).intern();
        decodedString35 = decode((char) 0, 975, 6).intern();
        decodedString36 = decode((char) 61021, 981, 6).intern();
        decodedString37 = decode((char) 19165, 987, 6).intern();
        decodedString38 = decode((char) 63347, 993, 6).intern();
        decodedString39 = decode((char) 0, 999, 6).intern();
        decodedString40 = decode((char) 0, 1005, 14).intern();
        decodedString41 = decode((char) 0, 1019, 14).intern();
        decodedString42 = decode((char) 4124, 1033, 11).intern();
        decodedString43 = decode((char) 0, 1044, 2).intern();
        decodedString44 = decode((char) 0, 1046, 6).intern();
        decodedString45 = decode((char) 0, 1052, 6).intern();
        decodedString46 = decode((char) 0, 1058, 8).intern();
        decodedString47 = decode((char) 23997, 1066, 6).intern();
        decodedString48 = decode((char) 0, 1072, 6).intern();
        decodedString49 = decode((char) 50806, 1078, 5).intern();
        decodedString50 = decode((char) 46658, 1083, 5).intern();
        decodedString51 = decode((char) 8890, 1088, 5).intern();
        decodedString52 = decode((char) 0, 1093, 5).intern();
        decodedString53 = decode((char) 0, 1098, 9).intern();
        decodedString54 = decode((char) 56746, 1107, 7).intern();
        decodedString55 = decode((char) 57198, 1114, 6).intern();
        decodedString56 = decode((char) 0, 1120, 4).intern();
        decodedString57 = decode((char) 27897, 1124, 4).intern();
        decodedString58 = decode((char) 0, 1128, 10).intern();
        decodedString59 = decode((char) 34539, 1138, 5).intern();
        decodedString60 = decode((char) 54752, 1143, 7).intern();
        decodedString61 = decode((char) 51174, 1150, 7).intern();
        decodedString62 = decode((char) 0, 1157, 3).intern();
        decodedString63 = decode((char) 0, 1160, 23).intern();
        decodedString64 = decode((char) 0, 1183, 17).intern();
        decodedString65 = decode((char) 0, 1200, 23).intern();
        decodedString66 = decode((char) 17993, 1223, 14).intern();
        decodedString67 = decode((char) 0, 1237, 15).intern();
        decodedString68 = decode((char) 21417, 1252, 17).intern();
        decodedString69 = decode((char) 12772, 1269, 16).intern();
        decodedString70 = decode((char) 6351, 1285, 14).intern();
        decodedString71 = decode((char) 0, 1312, 16).intern();
        decodedString72 = decode((char) 31393, 1328, 14).intern();
        decodedString73 = decode((char) 0, 1342, 16).intern();
        decodedString74 = decode((char) 0, 1358, 16).intern();
        decodedString75 = decode((char) 0, 1410, 18).intern();
        decodedString76 = decode((char) 6423, 1428, 18).intern();
        decodedString77 = decode((char) 5911, 1446, 20).intern();
        decodedString78 = decode((char) 11571, 1466, 22).intern();
        decodedString79 = decode((char) 0, 1488, 20).intern();
        // The highest position any call reads is 1526, here, so the table must hold at least 1527
        // characters for initialization to complete.
        decodedString80 = decode((char) 0, 1508, 19).intern();
    }

    // XORs a slice of the key table with the position-scaled seed and the per-string key.
    private static String decode(char k0, int offset, int length) {

        // Sized exactly to the requested length. A length of zero returns an empty string on the
        // first pass, and a negative length throws NegativeArraySizeException here before any
        // table read.
        char result[] = new char[length];

        int i = 0;

        // The bound is tested at the top of each pass, so the loop acts like an ordinary counted
        // loop and returns only after all positions are filled.
        do {
            if (i >= length) {
                return new String(result);
            }

            // Each output character is the table character at offset plus i, XORed with the low 16
            // bits of seed times i and with k0. At i equal to 0 the seed term is zero, so the
            // first character is the table character XORed with k0 alone, and it is copied
            // unchanged when k0 is zero. XOR is its own inverse, so applying the same two masks to
            // a decoded character gives back the table character.
            result[i] = (char) (xorKeyChars[offset + i] ^ (char) (xorKeySeed * i) ^ k0);
            i++;
        } while (true);

    }

    /**
     * Sets the shared seed and table that every decode call reads. It is called once, from the
     * static initializer, before any decoding.
     */
    private static void initXorKey() {
        xorKeySeed = -8358386919703961624L;

        // Holds the characters that all eighty slices are cut from, indexed by the offsets passed
        // to decode.
        xorKeyChars = new char[]{

        };
    }


}
