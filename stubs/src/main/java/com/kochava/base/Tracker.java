// Stand-in for the Kochava SDK's tracker: the library names only its class.
package com.kochava.base;

public final class Tracker {
}
