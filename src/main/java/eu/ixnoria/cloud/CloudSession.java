package eu.ixnoria.cloud;

import android.util.Log;

import eu.ixnoria.lib.foundation.NSData;
import eu.ixnoria.lib.foundation.NSDate;
import eu.ixnoria.lib.foundation.NSDateFormatter;
import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNJSON;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.Global;
import eu.ixnoria.tjesgames.MainViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in cloud user, the profile and the game being played. The game is the server's game
 * dict; colour 0 is white, player u1.
 */
public class CloudSession
{
	public String username;
	public int game_id;
	public boolean isFast;
	/** When the game dict arrived; the server's times t1/t2 are counted up to that moment. */
	public NSDate gameTimestamp;
	public boolean mayClaimFlag;
	public String opponent;
	/** Set when a finished game is opened that we have not seen end; the board shows why once. */
	public boolean showReason;

	private JSONObject profileDict;
	private JSONObject gameDict = new JSONObject();

	private static CloudSession instance;

	public static CloudSession sharedInstance()
	{
		if (instance == null)
			instance = new CloudSession();
		return instance;
	}

	/** Splits a move string ("e4 e5 Nf3") into its moves; an empty string gives none. */
	public static ArrayList<String> arrayFromString(String s)
	{
		ArrayList<String> array = new ArrayList<String>();
		for (String move : s.trim().split("\\s+")) {
			if (move.length() > 0)
				array.add(move);
		}
		return array;
	}

	public void setProfileDict(JSONObject dict)
	{
		profileDict = dict;
	}

	/** The user's games from the profile. */
	public JSONArray games()
	{
		return profileDict.optJSONArray("games");
	}

	public void setGameDict(JSONObject dict)
	{
		gameDict = dict;
		game_id = MNJSON.intForKey(dict, "id");
		isFast = MNJSON.intForKey(dict, "fast") == 1;
		opponent = MNJSON.stringForKey(dict, ourColor() == 0 ? "u2" : "u1");
		gameTimestamp = NSDate.date();
		int opponentTime = ourColor() == 0 ? time2() : time1();
		mayClaimFlag = isFast && state() < 3 && pta() != ourColor() && opponentTime <= 0;
	}

	public int state() { return MNJSON.intForKey(gameDict, "s"); }
	public int pstate() { return MNJSON.intForKey(gameDict, "ps"); }
	public int pta() { return MNJSON.intForKey(gameDict, "pta"); }
	public String moves() { return MNJSON.stringForKey(gameDict, "m"); }
	public int moves_cntr() { return MNJSON.intForKey(gameDict, "mx"); }
	public int chat_cntr() { return MNJSON.intForKey(gameDict, "cx"); }
	public String chat() { return MNJSON.stringForKey(gameDict, "chat"); }
	public int time1() { return MNJSON.intForKey(gameDict, "t1"); }
	public int time2() { return MNJSON.intForKey(gameDict, "t2"); }
	public int rated() { return MNJSON.intForKey(gameDict, "rated"); }
	public int result() { return MNJSON.intForKey(gameDict, "res"); }

	public int ourColor()
	{
		return NSString.isEqualToString(username, MNJSON.stringForKey(gameDict, "u1")) ? 0 : 1;
	}

	/** Our turn in a game still in play. */
	public boolean weMayMove()
	{
		return state() < 3 && pta() == ourColor();
	}

	public int ply()
	{
		return arrayFromString(moves()).size();
	}

	/** Our rating after the game, from tenths. */
	public int rating()
	{
		return (int) Math.round(MNJSON.intForKey(gameDict, ourColor() == 0 ? "r1n" : "r2n") / 10.0);
	}

	public int ratingDiff()
	{
		int rold = MNJSON.intForKey(gameDict, ourColor() == 0 ? "r1o" : "r2o");
		int rnew = MNJSON.intForKey(gameDict, ourColor() == 0 ? "r1n" : "r2n");
		return (int) Math.round((rnew - rold) / 10.0);
	}

	public void tgws_ack_finish()
	{
		put("s", 4);
	}

	public void tgws_chat_cntr(String chat, int cntr)
	{
		put("chat", chat);
		put("cx", cntr);
	}

	/** We ended the game: it is finished on the server, waiting for the opponent to see it. */
	public void tgws_finish_game(int result)
	{
		put("s", 3);
		put("res", result);
		mayClaimFlag = false;
	}

	/** Appends the finished game to cloud.pgn in the data folder. */
	public void saveGame()
	{
		long p_game = JNI.ourGame();
		JNI.gameFieldSet(p_game, 0, MNKit.getString(R.string.kLoc_Multi));
		JNI.gameFieldSet(p_game, 4, MNJSON.stringForKey(gameDict, "u1"));
		JNI.gameFieldSet(p_game, 5, MNJSON.stringForKey(gameDict, "u2"));
		String[] results = { "*", "1-0", "0-1", "1/2-1/2" };
		JNI.gameFieldSet(p_game, 6, results[result()]);
		NSDateFormatter dateFormatter = new NSDateFormatter();
		dateFormatter.setDateFormat("yyyy.MM.dd");
		JNI.gameFieldSet(p_game, 2, dateFormatter.stringFromDate(NSDate.date()));

		NSData data = GameController.sharedInstance().gameAsData();
		MNPath path = MNPath.externalPath(Global.dataDir() + File.separator + "cloud.pgn");
		NSFileHandle.appendData_toFileAtPath(data, path);
	}

	/** Asks the server to push a notice of this game's abort to user. */
	public void sendAbortNotificationToUser(String user)
	{
		TGWS tgws = TGWS.sharedInstance();
		String url = tgws.urlWithAction("notify&spel=1&id=" + game_id + "&username=" + user + "&reason=4");
		tgws.doit(MainViewController.instance, url, new TGWS.Callback() {
			@Override
			public void onResult(boolean success, String response) {
				Log.v(Global.TAG, "abort notification sent: " + success);
			}
		});
	}

	private void put(String key, Object value)
	{
		try {
			gameDict.put(key, value);
		}
		catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
