// Stand-in for Unity's player, the host program that loads this plug-in: only the field the plug-in
// reads. In a game, Unity's own classes supply it; it is left out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
