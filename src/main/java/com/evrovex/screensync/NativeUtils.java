/*
 * An empty class with no members or behavior.
 */
package com.evrovex.screensync;

public class NativeUtils {
}
