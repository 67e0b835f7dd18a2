package com.dralatec.traceback;

/**
 * The kinds of ads and of advertiser ids that events carry, with their numeric values.
 */
public final class Advertising {
    public enum AdType {
        BANNER(1),
        INTERSTITIAL(2),
        REWARDED_VIDEO(3),
        NATIVE(4),
        NATIVE_HTML(5),
        OFFER_WALL(6),
        EXTERNAL(7);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the type with the given value, or null when no type has it
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(1),
        APP_NAME(2),
        AMAZON_ID(3),
        DOMAIN(4);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
