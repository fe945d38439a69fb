/*
 * Lists the logged-in user's cloud games, read from the profile held by CloudSession, with the two
 * players and a status line on each row. Each row lookup reads games() from the session again, so
 * once reloadGames stores a new profile, reloadData shows it. The profile is fetched again each
 * time the screen reappears, but not on its first appearance. Picking a row makes that game the
 * session's current game, replays its moves on the native board and opens the board screen with
 * kind 8.
 */
package eu.ixnoria.cloud;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNJSON;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgames.BoardViewController;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.Global;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's cloud games from the profile. The list is fetched again each time the screen comes
 * back. A pick loads the game into the board and opens it as kind 8.
 */
public class CloudGamesViewController extends UITableViewController
{
	/**
	 * Stays false until the first viewDidAppear, so that first appearance skips the refetch and
	 * later ones run it.
	 */
	private boolean appeared;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		view.setBackgroundColor(0xFFDDDDDD);
		setContentView();
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Games);
		tableView.setBackgroundColor(0);
		tableView.setDataSource(new UITableViewDataSource() {
			@Override
			public int numberOfRowsInSection(int section) {
				// The row count is the length of the profile's games array, the same array that
				// cells and selection index into.
				return CloudSession.sharedInstance().games().length();
			}
			@Override
			public String titleForHeaderInSection(int section) {
				return CloudSession.sharedInstance().username;
			}
			@Override
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				JSONObject game = CloudSession.sharedInstance().games().optJSONObject(indexPath.row());
				UITableViewCell cell = new UITableViewSubtitleCell(CloudGamesViewController.this);
				cell.textLabel.setText(MNJSON.stringForKey(game, "u1") + " - " + MNJSON.stringForKey(game, "u2"));
				cell.detailTextLabel.setText(status(game));
				return cell;
			}
		});
		tableView.setDelegate(new UITableViewDelegate() {
			@Override
			public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
				openGame(CloudSession.sharedInstance().games().optJSONObject(indexPath.row()));
			}
		});
	}

	@Override
	public void viewDidAppear()
	{
		super.viewDidAppear();
		if (appeared) {
			reloadGames();
		}
		appeared = true;
	}

	/** Won, lost, drawn or aborted for a finished game; "Play" when it is our move. */
	private String status(JSONObject game)
	{
		// our is 0 when the user is u1 and 1 otherwise, matching ourColor in CloudSession.
		int our = NSString.isEqualToString(CloudSession.sharedInstance().username, MNJSON.stringForKey(game, "u1")) ? 0 : 1;
		// An s of 3 or more counts as finished. res 0 then means aborted and 3 drawn; otherwise
		// our + 1 means a win, e.g. as u2 (our 1), res 2 gives Won and res 1 gives Lost.
		if (MNJSON.intForKey(game, "s") >= 3) {
			int res = MNJSON.intForKey(game, "res");
			if (res == 0)
				return MNKit.getString(R.string.kLoc_Reason_aborted);
			if (res == 3)
				return MNKit.getString(R.string.kLoc_Drawn);
			return MNKit.getString(res == our + 1 ? R.string.kLoc_Won : R.string.kLoc_Lost);
		}
		// An unfinished game shows Play when pta, the side to move, is ours; otherwise the line is
		// empty.
		return MNJSON.intForKey(game, "pta") == our ? MNKit.getString(R.string.kLoc_Play) : "";
	}

	private void reloadGames()
	{
		TGWS tgws = TGWS.sharedInstance();
		String url = tgws.urlWithAction("get_profile&spel=1&username=" + Uri.encode(CloudSession.sharedInstance().username));
		tgws.doit(uivc_this, url, new TGWS.Callback() {
			@Override
			public void onResult(boolean ok, String result) {
				JSONArray jsonArray = MNJSON.arrayFromString(result);
				// The reply's first object carries retval, with 0 meaning success, and its second
				// object is the new profile.
				if (ok && MNJSON.intForKey(MNJSON.objectAtIndex(jsonArray, 0), "retval") == 0 && jsonArray != null) {
					CloudSession.sharedInstance().setProfileDict(MNJSON.objectAtIndex(jsonArray, 1));
					tableView.reloadData();
				}
			}
		});
	}

	/**
	 * Makes the game current, plays its moves on a fresh board for two humans, and opens the
	 * board. A game that ended while we were away is acknowledged, and the board shows why it
	 * ended.
	 */
	private void openGame(JSONObject game)
	{
		final CloudSession session = CloudSession.sharedInstance();
		session.setGameDict(game);
		// A game in state 3 with pta on our side is acknowledged with ack_finish. showReason is
		// set at once, while the local state becomes 4 only when the request succeeds.
		if (session.state() == 3 && session.pta() == session.ourColor()) {
			session.showReason = true;
			TGWS tgws = TGWS.sharedInstance();
			String url = tgws.urlWithAction("ack_finish&spel=1&id=" + session.game_id);
			tgws.doit(uivc_this, url, new TGWS.Callback() {
				@Override
				public void onResult(boolean ok, String result) {
					if (ok) {
						session.tgws_ack_finish();
					}
				}
			});
		}

		// The board is set up for two humans without an engine, with the game's clock choice and
		// variant 0. It is then reset to the initial position before any moves are replayed.
		Global.engine = false;
		GameController.players = 2;
		JNI.setPlayerTypeHumanHuman();
		JNI.useClockSet(session.isFast);
		JNI.variantSet(0);
		GameController.gameFen = GameController.getInitialPosition();
		JNI.gameReset(JNI.ourGame(), GameController.gameFen);
		ArrayList<String> moves = CloudSession.arrayFromString(session.moves());
		int[] moveOut = new int[1];
		// For each move, ascii2move writes into moveOut[0] and movelist turns that into the move
		// passed to ptrDoMove and playmove. legalMovegen then runs before the next move string is
		// read.
		for (int i = 0; i < moves.size(); i++) {
			JNI.ascii2move(moves.get(i), moveOut);
			long dm = JNI.movelist(moveOut[0]);
			JNI.ptrDoMove(JNI.ourPtr(), dm, false);
			JNI.playmove(dm);
			JNI.legalMovegen();
		}
		JNI.ptrUpdate(JNI.ourPtr());
		JNI.posdataCopy(GameController.p_posdata);
		// A state of 3 or more opens the board as finished; any lower state opens it in play.
		GameController.phase = session.state() >= 3 ? GameController.PHASE_DONE : GameController.PHASE_PLAY;

		Intent intent = new Intent(this, BoardViewController.class);
		intent.putExtra("kind", 8);
		pushIntent(intent);
	}
}
