package com.taltator.addapptr.module;

/**
 * Targeting data, such as keywords or a content URL, that the app passes with an ad load.
 */
public class TargetingInformation {
}
