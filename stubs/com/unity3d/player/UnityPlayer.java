// Stand-in for the Unity engine: prints each message as a line and keeps it in messages.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	// "gameObject.method" of each message
	public static final List<String> messages = new ArrayList<>();

	/**
	 * No game object receives it, unlike in Unity.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
		messages.add(gameObject + "." + method);
	}
}
