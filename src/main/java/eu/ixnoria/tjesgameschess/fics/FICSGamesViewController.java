/*
 * Lists the games in FICSData.games, and all user actions become commands written to the server
 * through FICS.fics.do_write. Tapping a row sends an observe command for that game's number. The
 * options menu sends follow commands for lightning, blitz or standard. Each row shows the handles,
 * with ratings when whiteRating is set, and a detail line built from the game's number, privacy,
 * type and rated flag.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgameschess.R;

public class FICSGamesViewController extends UITableViewController
{

    /**
     * Indexed by FICSGame.typ, so 0 is blitz, 1 standard, 2 lightning and 3 untimed. A typ outside
     * 0 to 3 throws ArrayIndexOutOfBoundsException when its row is drawn.
     */
    public static final int[] _types = new int[] {
            R.string.kLoc_FICS_Type_Blitz,
            R.string.kLoc_FICS_Type_Standard,
            R.string.kLoc_FICS_Type_Lightning,
            R.string.kLoc_FICS_Type_Untimed };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view.setBackgroundColor(0xFFDDDDDD);
        setContentView();

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Games);

        FICSMainViewController.gamesActivity = this;

        tableView.setBackgroundColor(0);
        tableView.setDataSource(new UITableViewDataSource() {
            @Override
            public int numberOfRowsInSection(int section) {
                return FICSData.games.count();
            }
            @Override
            public String titleForHeaderInSection(int section) {
                return null;
            }
            @Override
            public View cellForRowAtIndexPath(NSIndexPath indexPath) {
                int row = indexPath.row();
                FICSGame gam = FICSData.games.objectAtIndex(row);
                UITableViewCell cell = new UITableViewSubtitleCell(FICSGamesViewController.this);
                // Only whiteRating decides the format; when it is set, blackRating is printed
                // alongside it as it stands.
                if(gam.whiteRating == null) {
                    cell.textLabel.setText(gam.whiteHandle + " - " + gam.blackHandle);
                } else {
                    cell.textLabel.setText(gam.whiteHandle + " (" + gam.whiteRating + ") - " + gam.blackHandle + " (" + gam.blackRating + ")");

                }
                // For example, game 42 that is private, of typ 0 and rated reads "42 private ",
                // then the blitz text, then " rated"; a game that is not private leaves out the
                // "private " part.
                cell.detailTextLabel.setText(gam.number + " " + (gam.isPrivate ? "private " : "") + getString(_types[gam.typ]) + " " + (gam.isRated ? "rated" : "unrated"));
                return cell;
            }
        });
        tableView.setDelegate(new UITableViewDelegate() {
            @Override
            public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
                int row = indexPath.row();
                FICSGame gam = FICSData.games.objectAtIndex(row);
                // Selecting a row only sends the command, and nothing local changes here. Commands
                // carry a leading "1 " and must end with a newline.
                FICS.fics.do_write("1 observe " + gam.number + "\n");
            }
        });
    }


    /**
     * The menu items are added without IDs, so they are kept as references and
     * onOptionsItemSelected matches them by identity.
     */
    private MenuItem menuItem_Follow_Lightning;
    private MenuItem menuItem_Follow_Blitz;
    private MenuItem menuItem_Follow_Standard;
    
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItem_Follow_Lightning = menu.add("Follow Lightning");
        menuItem_Follow_Blitz = menu.add("Follow Blitz");
        menuItem_Follow_Standard = menu.add("Follow Standard");
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Returns true once a follow command has been sent, and passes any other item on to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item == menuItem_Follow_Lightning) {
            FICS.fics.do_write("1 follow /l\n");
        } else if(item == menuItem_Follow_Blitz) {
            FICS.fics.do_write("1 follow /b\n");
        } else if(item == menuItem_Follow_Standard) {
            FICS.fics.do_write("1 follow /s\n");
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
