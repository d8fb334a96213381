/*
 * Stand-in for Unity's player, which these machines lack: not the engine, only its place-holder.
 * The view is an empty FrameLayout, and UnitySendMessage logs what the engine would receive.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public UnityPlayer(Context context)
	{
		super(context);
	}

	/** Logs under the tag Unity as "Object.method: argument". */
	public static void UnitySendMessage(String object, String method, String argument)
	{
		Log.i("Unity", object + "." + method + ": " + argument);
	}
}
