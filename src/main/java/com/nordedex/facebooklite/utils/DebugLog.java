/*
 * Holds logging entry points whose bodies are empty, so every call does nothing.
 */
package com.nordedex.facebooklite.utils;

public class DebugLog {
    public static void e(String tag, String content) {
    }

    public static void i(String tag, String content) {
    }

    public static void d(String tag, String content) {
    }
}
