/*
 * Maps five playing-strength values to display names and to engine depth settings.
 */
package eu.ixnoria.tjesgames;

import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

public class StrengthModel
{
	public static int count()
	{
		return 5;
	}

	public static String nameForValue(int value)
	{
		String name = "";

		// Names run in reverse: value 4 gives Easiest and value 0 gives Strongest. Values outside
		// 0..4 give an empty string.
		switch (count() - 1 - value)
		{
		case 0:
			name = MNKit.getString(R.string.kLoc_Easiest);
			break;
		case 1:
			name = MNKit.getString(R.string.kLoc_Easy);
			break;
		case 2:
			name = MNKit.getString(R.string.kLoc_Average);
			break;
		case 3:
			name = MNKit.getString(R.string.kLoc_Strong);
			break;
		case 4:
			name = MNKit.getString(R.string.kLoc_Strongest);
			break;
		}
		return name;
	}

	public static void setValue()
	{
		// Strength 0 sends -1, and strengths 1 to 4 send 4 down to 1. Any other value sends
		// nothing to the engine.
		switch (Settings.playingStrength)
		{
		case 0:
			JNI.strengthDepthSet(-1);
			break;
		case 1:
			JNI.strengthDepthSet(4);
			break;
		case 2:
			JNI.strengthDepthSet(3);
			break;
		case 3:
			JNI.strengthDepthSet(2);
			break;
		case 4:
			JNI.strengthDepthSet(1);
			break;
		}
	}

	public static void resetValue()
	{
		// Sends the same -1 that strength 0 sends.
		JNI.strengthDepthSet(-1);
	}
}
