/*
 * Stand-in for Unity's own UnityPlayer, the host that loads this plug-in: not part of the plug-in
 * and never packed into its jar. It prints each message that Unity would receive on one line.
 */
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
