/*
 * Shows the shared world championship list as a single-section table and lets the user download or
 * open each match. Every row shows the name, with a subtitle combining the players attribute and
 * the bracketed download state. Tapping a not-downloaded or failed row fetches the PGN text, saves
 * it as a private file named after the id, counts its games natively and registers that count in
 * Databases. Tapping a downloaded row opens it in GamesViewController, and taps while downloading
 * are ignored. States are kept on the shared PgnMentor records, so they are visible again after
 * returning to this screen.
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
import eu.ixnoria.lib.mnkit.MNXMLNode;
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

public class PgnMentorWorldChampionshipsViewController extends PgnMentorViewController {
	
	// private
	private MNXMLNode tree;
	private byte activityMarker;
	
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
        actionBar.setSubtitle(R.string.kLoc_World_Championships);
		
		PgnMentor sharedInstance = PgnMentor.sharedInstance(this);
		final NSMutableArray<PgnMentorWorldChampionship> array = sharedInstance.worldChampionships;
		
	    tableView.setBackgroundColor(0x00000000);
		
	    // datasource
	    tableView.setDataSource(new UITableViewDataSource() {

			public int numberOfRowsInSection(int section) {
				// One flat section: every record is a row, in the order PgnMentor read them from
				// the XML.
				return array.count();
			}

	    	public String titleForHeaderInSection(int section) {
				return null;
			}

			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				
				int row = indexPath.row();
		    
				UITableViewCell cell = new UITableViewSubtitleCell(PgnMentorWorldChampionshipsViewController.this);
				PgnMentorWorldChampionship worldChampionship = array.objectAtIndex(row);
				String ident = worldChampionship.ident;
				String name = worldChampionship.name;
				String players = worldChampionship.players;
				String filename = ident+".pgn";
		        cell.textLabel.setText(name);
				
		        // detail label showing the players and the download state
		        String size = "";
		        // The state part is bracketed and appended after the players with a space, e.g.
		        // players text P and 24 registered games give "P (24)". An unknown state leaves
		        // only the players and a trailing space.
		        switch (worldChampionship.state) {
		        	case PgnMentorEvent.PGN_MENTOR_INITIAL:      size = "(not yet downloaded)"; break;
		        	case PgnMentorEvent.PGN_MENTOR_DOWNLOADING:  size = "(downloading)"; break;
		        	case PgnMentorEvent.PGN_MENTOR_FAILED:       size = "(failed, try again)"; break;
		        	case PgnMentorEvent.PGN_MENTOR_DOWNLOADED:   size = "("+Databases.sharedInstance().sizeForKey(filename)+")"; break;
		        	default: break;
		        }
				cell.detailTextLabel.setText(players+" "+size);

				return cell;
			}
			
		});
		
	    tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath(UITableView tableView, View cell, NSIndexPath indexPath) {
				
				int row = indexPath.row();
				// Declared final so the download callback below can update this same record's
				// state when the reply arrives.
				final PgnMentorWorldChampionship worldChampionship = array.objectAtIndex(row);
				final String ident  = worldChampionship.ident;
				final String filename = ident+".pgn";
				final MNPath path = MNPath.internalPath(filename);

				switch (worldChampionship.state) {
					case PgnMentorEvent.PGN_MENTOR_INITIAL:
					case PgnMentorEvent.PGN_MENTOR_FAILED: {
						RequestTask task = new RequestTask() {
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								try {
									// A null reply becomes an IOException, so it marks the row
									// failed exactly like a write error and lets the next tap
									// retry.
									if (result == null) throw new IOException("no reply");
									FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
									try {
										// Uses the platform default charset and replaces any
										// earlier copy; the finally block closes the stream even
										// when the write throws.
										fos.write(result.getBytes());
									}
									finally {
										fos.close();
									}
									// The saved file is read back and its headers are parsed
									// natively. gamesSize gives the count registered under the
									// file name, which the detail label shows in brackets.
									NSData data = NSData.dataWithContentsOfFile(path);
									long games = JNI.gamesCreate();
									JNI.gamesReadHeadersFromString(games, data.bytes());
									Databases.sharedInstance().registerDatabase_size(filename, JNI.gamesSize(games));
									worldChampionship.state = PgnMentorEvent.PGN_MENTOR_DOWNLOADED;
									PgnMentorWorldChampionshipsViewController.this.tableView.reloadData();
								}
								catch (IOException e) {
									worldChampionship.state = PgnMentorEvent.PGN_MENTOR_FAILED;
									PgnMentorWorldChampionshipsViewController.this.tableView.reloadData();
								}
							}
						};
				    	// The state changes and the table redraws before the request starts, so a
				    	// second tap meanwhile falls into the downloading case.
				    	worldChampionship.state = PgnMentorEvent.PGN_MENTOR_DOWNLOADING;
						PgnMentorWorldChampionshipsViewController.this.tableView.reloadData();
				    	task.execute(new String[]{"http://www.pgn-download.example/dropbox/pgn/events/"+ident+".pgn"});
				    	break; 
					}
					// Ignoring taps while a request is in flight keeps this path from starting a
					// second download for the same record.
					case PgnMentorEvent.PGN_MENTOR_DOWNLOADING: {
						break;
					}
				    case PgnMentorEvent.PGN_MENTOR_DOWNLOADED: {
						Database database = new Database(path);
						// The games screen gets its Database and delegate through static fields,
						// so these must be assigned before pushIntent; the Intent carries no
						// extras.
						GamesViewController.static_database = database;
						GamesViewController.static_gamesDelegate = gamesDelegate;
						Intent intent = new Intent(PgnMentorWorldChampionshipsViewController.this, GamesViewController.class);
						pushIntent(intent);
						break;
					}
				}
			}
	    });
				
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Adds nothing; menu handling is left to the base controller.
		return super.onOptionsItemSelected(item);
	}

}
