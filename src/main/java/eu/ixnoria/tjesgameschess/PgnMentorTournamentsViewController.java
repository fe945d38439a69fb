/*
 * Shows the shared tournament list as a table with one section per year and lets the user download
 * or open each event. onCreate first scans the tournaments in order and records where each run of
 * equal years starts. The data source and the delegate both use that index to map a section and
 * row back to a list position. Row subtitles follow the record's state. Tapping a not-downloaded
 * or failed row fetches the PGN text, saves it privately, counts its games natively and registers
 * the count, while tapping a downloaded row opens it in GamesViewController.
 */
package eu.ixnoria.tjesgameschess;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import eu.ixnoria.lib.foundation.NSData;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.lib.mnkit.RequestTask;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgames.Database;
import eu.ixnoria.tjesgames.Databases;
import eu.ixnoria.tjesgames.GamesViewController;

import java.io.FileOutputStream;
import java.io.IOException;

public class PgnMentorTournamentsViewController extends PgnMentorViewController {
	
	// private
	private byte activityMarker;
	/**
	 * Section titles, one year string per run of equal consecutive years.
	 */
	private NSMutableArray<String> years;
	/**
	 * ind[k] is the list position where section k starts, and ind[indi] is one past the last item.
	 * The array therefore holds at most 199 sections plus that end marker.
	 */
	private int[] ind = new int[200];
	/**
	 * Number of sections found, which is also the slot where the end marker is stored.
	 */
	private int indi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// view
		view.setBackgroundColor(0xFFDDDDDD);
		
		setContentView();
		
		// actionbar
		final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Tournaments);
		
		PgnMentor sharedInstance = PgnMentor.sharedInstance(this);
		final NSMutableArray<PgnMentorTournament> array = sharedInstance.tournaments;
		
		// cache the index
		years = new NSMutableArray<String>();
		int lastYear = -1;
		indi = 0;
		int i;
		// A new section starts only when the year differs from the previous item's, so one year
		// appearing in two separate runs yields two sections. For years 2001, 2001, 2002 this
		// gives years ["2001", "2002"], ind [0, 2, 3] and indi 2.
		for (i=0; i<array.count(); i++) {
			PgnMentorTournament tournament = array.objectAtIndex(i);
			int year = tournament.year;
			if (lastYear!=year) {
				lastYear = year;
				years.addObject(""+year);
				ind[indi++] = i;
			}
		}
		// After the loop, i equals the item count and becomes the end marker, so the last
		// section's row count is also a difference. With no tournaments, ind[0] is 0 and the table
		// has no sections.
		ind[indi] = i;

	    tableView.setBackgroundColor(0x00000000);
		
	    // datasource
	    tableView.setDataSource(new UITableViewDataSource() {

			public int numberOfSectionsInTableView() {
				return years.count();
			}
	    	
			public int numberOfRowsInSection(int section) {
				// The row count is the gap between neighbouring start positions, e.g. section 0
				// above has 2 − 0 = 2 rows.
				return ind[section+1]-ind[section];
			}

	    	public String titleForHeaderInSection(int section) {
				return years.objectAtIndex(section);
			}

			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				
				int section = indexPath.section();
				int row = indexPath.row();
				// Converts the section-relative row into a list position, e.g. section 1, row 0
				// gives 2 + 0 = 2.
				int ii = ind[section]+row;
				
				UITableViewCell cell = new UITableViewSubtitleCell(PgnMentorTournamentsViewController.this);
				PgnMentorTournament tournament = array.objectAtIndex(ii);
				String ident = tournament.ident;
				String name = tournament.name;
				String filename = ident+".pgn";
		        cell.textLabel.setText(name);
				
		        // detail label showing the download state
		        String size = "";
		        switch (tournament.state) {
		        	case PgnMentorEvent.PGN_MENTOR_INITIAL:      size = "not yet downloaded"; break;
		        	case PgnMentorEvent.PGN_MENTOR_DOWNLOADING:  size = "downloading"; break;
		        	case PgnMentorEvent.PGN_MENTOR_FAILED:       size = "failed, try again"; break;
		        	// Downloaded rows show the registered count with a suffix, e.g. "42 games"; an
		        	// unknown state leaves the label empty.
		        	case PgnMentorEvent.PGN_MENTOR_DOWNLOADED:   size = Databases.sharedInstance().sizeForKey(filename) + " games"; break;
		        	default: break;
		        }
				cell.detailTextLabel.setText(size);

				return cell;
			}
			
		});
		
	    tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath(UITableView tableView, View cell, NSIndexPath indexPath) {

				int section = indexPath.section();
				int row = indexPath.row();
				// Same mapping as the data source, so a tap reaches the record shown in that cell.
				int ii = ind[section]+row;

				final PgnMentorTournament tournament = array.objectAtIndex(ii);
				final String ident  = tournament.ident;
				final String filename = ident+".pgn";
				final MNPath path = MNPath.internalPath(filename);
				
				switch (tournament.state) {
					case PgnMentorEvent.PGN_MENTOR_INITIAL:
					case PgnMentorEvent.PGN_MENTOR_FAILED: {
						RequestTask task = new RequestTask() {
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								try {
									// A null reply is raised as an IOException so the row is
									// marked failed like a write error, and the next tap retries.
									if (result == null) throw new IOException("no reply");
									FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
									try {
										// Written in the platform default charset, replacing any
										// earlier copy; finally closes the stream even if the
										// write throws.
										fos.write(result.getBytes());
									}
									finally {
										fos.close();
									}
									// Reads the saved file back, parses its headers natively and
									// registers gamesSize under the file name for the detail
									// label.
									NSData data = NSData.dataWithContentsOfFile(path);
									long games = JNI.gamesCreate();
									JNI.gamesReadHeadersFromString(games, data.bytes());
									Databases.sharedInstance().registerDatabase_size(filename, JNI.gamesSize(games));
									tournament.state = PgnMentorEvent.PGN_MENTOR_DOWNLOADED;
									PgnMentorTournamentsViewController.this.tableView.reloadData();
								}
								catch (IOException e) {
									tournament.state = PgnMentorEvent.PGN_MENTOR_FAILED;
									PgnMentorTournamentsViewController.this.tableView.reloadData();
								}
							}
						};
						// Setting downloading and reloading before execute makes a repeated tap
						// during the fetch hit the downloading case and do nothing.
						tournament.state = PgnMentorEvent.PGN_MENTOR_DOWNLOADING;
						PgnMentorTournamentsViewController.this.tableView.reloadData();
						task.execute(new String[]{"http://www.pgn-download.example/dropbox/pgn/events/"+ident+".pgn"});
						break;
					}
					case PgnMentorEvent.PGN_MENTOR_DOWNLOADING: {
						break;
					}
				    case PgnMentorEvent.PGN_MENTOR_DOWNLOADED: {
						Database database = new Database(path);
						// Static hand-off to the games screen; both fields must be set before
						// pushIntent, since the Intent carries no extras.
						GamesViewController.static_database = database;
						GamesViewController.static_gamesDelegate = gamesDelegate;
						Intent intent = new Intent(PgnMentorTournamentsViewController.this, GamesViewController.class);
						pushIntent(intent);
						break;
					}
				}
			}
	    });

		// Hides the toolbar inherited from the base controller on this screen.
		toolbar.setVisibility(View.GONE);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Adds nothing; menu handling stays with the base controller.
		return super.onOptionsItemSelected(item);
	}

}
