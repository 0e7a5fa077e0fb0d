// Stand-in for the Adjust attribution SDK (com.adjust.sdk), which no registry serves: a plain
// stand-in that keeps the config it is started with and sends nothing.
package com.adjust.sdk;

public class Adjust {
    private static AdjustConfig config;

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
