package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player (the host engine, not rebuilt): the game's activity, and the
 * message channel to Unity's scripts, which here is logged under the tag "UnityPlayer".
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.d("UnityPlayer", gameObject + "." + methodName + " " + message);
	}
}
