package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for the sharing SDK's entry point: there is nothing to set up, as OnekeyShare hands
 * the share to the platform's own share sheet.
 */
public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
