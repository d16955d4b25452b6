/*
 * Stand-in for Unity's UnityPlayer, which Unity, the host that loads the plug-in, brings at run
 * time. Only what the plug-in uses; it is kept out of the plug-in's jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /**
     * The Activity that Unity runs in.
     */
    public static Activity currentActivity;

    /**
     * Prints the message that Unity would hand to the GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + " " + methodName + " " + message);
    }
}
