/*
 * Lists the games of a PGN database in a table and hands the chosen game to a delegate. The
 * database and the delegate arrive through the static fields, which must be set before the screen
 * is created, because onCreate copies them. Each row is built from the native games list.
 * Selecting a row re-reads that game from the database source text and calls selectGame with the
 * new handle, or selectGameCancelled when reading yields 0. When the screen is pushed with an
 * invalid database, an alert with only a dismiss button reports a corrupt file.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

public class GamesViewController extends UITableViewController {

    /**
     * Read once in onCreate, so a later change does not reach a screen that is already open.
     */
    public static Database static_database;
    public static GamesDelegate static_gamesDelegate;
    public GamesDelegate gamesDelegate;
    private Database database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = static_database;
        gamesDelegate = static_gamesDelegate;

        view.setBackgroundColor(0xffdddddd);
        setContentView();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setSubtitle(R.string.kLoc_Games);

        // A transparent table over the opaque grey view background set above, so the grey shows
        // through.
        tableView.setBackgroundColor(0x00000000);

        tableView.setDataSource(new UITableViewDataSource() {
            public int numberOfRowsInSection(int section) {
                // The row count comes from the database's native games list, and all rows are in
                // one section.
                return JNI.gamesSize(database.p_games);
            }

            public String titleForHeaderInSection(int section) {
                return null;
            }

            public View cellForRowAtIndexPath(NSIndexPath indexPath) {
                int row = indexPath.row();
                // A new cell is built for every row, with no reuse. Each field falls back to its
                // native default value when its tag is empty.
                UITableViewCell cell = new UITableViewSubtitleCell(GamesViewController.this);

                long p_game = JNI.gamesGame (database.p_games, row);
                String white = JNI.gameGetFieldValueOrDefault (p_game, JNI.PGN_FIELD_WHITE);
                String black = JNI.gameGetFieldValueOrDefault (p_game, JNI.PGN_FIELD_BLACK);
                String result = JNI.gameGetFieldValueOrDefault (p_game, JNI.PGN_FIELD_RESULT);

                cell.textLabel.setLines (1);
                cell.textLabel.setEllipsize(TextUtils.TruncateAt.END);
                // For example, white "A", black "B" and result "1-0" show as "A - B (1-0)". Longer
                // text is cut to one line with a trailing ellipsis.
                cell.textLabel.setText (white + " - " + black + " (" + result + ")");

                String event = JNI.gameGetFieldValueOrDefault (p_game, JNI.PGN_FIELD_EVENT);
                String date = JNI.gameGetFieldValueOrDefault (p_game, JNI.PGN_FIELD_DATE);
                String eco = JNI.gameGetFieldValueOrDefault (p_game, JNI.PGN_FIELD_ECO);
                cell.detailTextLabel.setLines (1);
                cell.detailTextLabel.setEllipsize(TextUtils.TruncateAt.END);
                cell.detailTextLabel.setText (event + " (" + date + ")  " + eco);

                return cell;
            }
        });

        tableView.setDelegate(new UITableViewDelegate() {

            @Override
            public void didSelectRowAtIndexPath (UITableView tableView, View cell, NSIndexPath indexPath) {
                int row = indexPath.row();

                final long p_game = JNI.gamesGame (database.p_games, row);

                // The list entry only gives the game's index in the source text; the full game is
                // parsed again from database.source at that index.
                int pgnIdx = JNI.gameIdx (p_game);
                long newPGN = JNI.gamesReadGameFromString (database.source, pgnIdx);
                if (newPGN == 0L) {
                    gamesDelegate.selectGameCancelled(GamesViewController.this);
                } else {
                    gamesDelegate.selectGame(GamesViewController.this, newPGN);
                }
            }
        });
    }

    private void handleCorruptFile() {

        // Post alert: the games file is corrupt.
        //
        UIAlertView alert = new UIAlertView(this);
        alert.setTitle(R.string.kLoc_Alert);
        alert.setMessage(R.string.kLoc_Corrupt_file);

        alert.setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_alert);

        alert.show();
    }

    @Override
    public void viewDidPush() {
        // Checked on every push, so the alert appears each time an invalid database is shown.
        if (!database.isValid) {
            handleCorruptFile();
        }
    }
}
