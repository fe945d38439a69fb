/*
 * Downloads one of twelve FIDE top-player list pages, scrapes its HTML table into per-player
 * dictionaries and shows them in a one-section table. onCreate resolves the index path, picks the
 * page URL from it and starts a RequestTask, whose result reaches connectionDidFinish. The data
 * then flows from allPlayers (one dictionary per player) to _playersArray (indices into
 * allPlayers) to _visiblePlayersArray (the indices the table shows), which the data source reads.
 * Tapping a row opens that player's rating card in a browser through an ACTION_VIEW Intent.
 */
package eu.ixnoria.tjesgameschess;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eu.ixnoria.lib.foundation.NSDictionary;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSMutableDictionary;
import eu.ixnoria.lib.foundation.NSNumber;
import eu.ixnoria.lib.foundation.NSRange;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.RequestTask;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;

public class FIDERatingViewController extends UITableViewController {
	
	/**
	 * FIDEViewController assigns this just before it pushes this screen; being static, it is
	 * shared by every instance in the process.
	 */
	public static NSIndexPath static_indexPath;
	/**
	 * Rows in page order, each keyed by "fideid", "name", "country" and "rating"; the values are
	 * raw text cut from the HTML.
	 */
	private NSMutableArray<NSDictionary<String, String> > allPlayers;
	/**
	 * After a download, position i holds index i, so it lists every player in allPlayers.
	 */
	private NSMutableArray<Integer> _playersArray;
	/**
	 * Table row r shows allPlayers[_visiblePlayersArray[r]], so both the data source and the
	 * delegate translate rows through this list.
	 */
	private NSMutableArray<Integer> _visiblePlayersArray;
	private String tableTitle;
	public NSIndexPath indexPath;
	
	/**
	 * The index path must be resolved first, because the download URL at the end of this method is
	 * chosen from it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// The index path is read from the static field set by the previous screen just before it
		// started this activity, or, when the screen is recreated after the process was killed,
		// from the Intent. Section picks Standard, Rapid or Blitz and row picks the list.
		indexPath = static_indexPath != null ? static_indexPath
			: NSIndexPath.indexPathForRow_inSection(getIntent().getIntExtra("row", 0), getIntent().getIntExtra("section", 0));
		boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		view.setBackgroundColor(0xffdddddd);
		setContentView();
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle("FIDE");
     	
		// contentlist
		allPlayers = new NSMutableArray<NSDictionary<String, String>>();
		_playersArray = new NSMutableArray<Integer>();
		_visiblePlayersArray = new NSMutableArray<Integer>();
		
		// tableView
		tableView.setBackgroundColor(Color.TRANSPARENT);
		
		// datasource
		tableView.setDataSource(new UITableViewDataSource() {
			public int numberOfSectionsInTableView() {
				return 1;
			}
			public int numberOfRowsInSection(int section) {
				return _visiblePlayersArray.count();
			}
			public String titleForHeaderInSection(int section) {
				return (section == 0) ? tableTitle : "";
			}
			public View cellForRowAtIndexPath (NSIndexPath indexPath) {			
				int row = indexPath.row();
				UITableViewCell cell = new UITableViewSubtitleCell(FIDERatingViewController.this);
				
				// The displayed number is the allPlayers index plus one, so index 0 shows as "1
				// Name (Country)".
				int player_nr = _visiblePlayersArray.objectAtIndex(row);
				NSDictionary<String, String> dict = allPlayers.objectAtIndex(player_nr);
				
				String name = dict.valueForKey("name");	
				String country = dict.valueForKey("country");
				String rating = dict.valueForKey("rating");
				cell.textLabel.setText((player_nr+1)+" "+name+" ("+country+")");
				cell.detailTextLabel.setText(rating);
				
				return cell;
			}
		});
		// delegate
		tableView.setDelegate(new UITableViewDelegate() {
			public void didSelectRowAtIndexPath (UITableView tableView, View view, NSIndexPath indexPath) {
				int section = indexPath.section();
				int row = indexPath.row();			
				int player_nr = _visiblePlayersArray.objectAtIndex(row);
				// The stored fideid, the text cut after "?id=" or "?event=", becomes the event
				// parameter of the card URL.
				String fideid = allPlayers.objectAtIndex(player_nr).valueForKey("fideid");
				String url = "https://ratings.fide.com/card.phtml?event=" + fideid;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});
		
		// start download
		int section = indexPath.section();
		int row = indexPath.row();
		// Rows are men, women, juniors and girls; sections are standard, rapid and blitz. For
		// example, section 1 and row 2 select the rapid juniors list. An index outside this 3×4
		// grid throws ArrayIndexOutOfBoundsException.
		String[][] loc = {
			{"http://ratings.fide.com/top.phtml?list=men", "http://ratings.fide.com/top.phtml?list=women", "http://ratings.fide.com/top.phtml?list=juniors", "http://ratings.fide.com/top.phtml?list=girls"},
			{"http://ratings.fide.com/top.phtml?list=men_rapid", "http://ratings.fide.com/top.phtml?list=women_rapid", "http://ratings.fide.com/top.phtml?list=juniors_rapid", "http://ratings.fide.com/top.phtml?list=girls_rapid"},
			{"http://ratings.fide.com/top.phtml?list=men_blitz", "http://ratings.fide.com/top.phtml?list=women_blitz", "http://ratings.fide.com/top.phtml?list=juniors_blitz", "http://ratings.fide.com/top.phtml?list=girls_blitz"}
		};
		String location = loc[section][row];

		// The download runs inside RequestTask; overriding onPostExecute is how the page text gets
		// back to this screen.
		RequestTask task = new RequestTask() {
			@Override
			protected void onPostExecute (String result) {
				super.onPostExecute(result);
				connectionDidFinish(result);
			}	
		};
		task.execute(location);
		
	}	
	
	/////////////////
	// private
	private void connectionDidFinish (String html) {
		// No page (no connection): the list stays empty.
		if (html == null) return;
		// range acts as a cursor over html. skip_range moves it past a marker, and Till_range
		// reads the text up to a marker; each read is then followed by a skip of that same marker.
		NSRange range = NSString.range(html);
		// The order matters: nearest_range returns the index of whichever marker comes first, so 1
		// means the table's end is nearer than the next link.
		String[] end_marker = {"<a href=", "</table>"};
		String[] name_finder = {"?id=","?event="};
		range = NSString.skip_range(html, "contentheading", range);
		range = NSString.skip_range(html, ">", range);
		String title = NSString.Till_range(html, "<", range);
		title = NSString.stringByTrimmingWhitespaces(title);
		
		range = NSString.skip_range(html, "<", range);
		range = NSString.skip_range(html, "width=450", range);
		
		int active_marker;
		// Each pass consumes one player row. The loop stops when "</table>" comes before any
		// further "<a href=".
		while ((active_marker = NSString.nearest_range(html, end_marker, range)) != 1) {
			range = NSString.skip_range(html, "<a href=", range);
			// A player link carries either "?id=" or "?event="; the nearer one (index 0 or 1)
			// decides which marker to skip before reading the id up to the next space.
			active_marker = NSString.nearest_range(html, name_finder, range);
			if(active_marker == 0){
				range = NSString.skip_range(html, "?id=", range);
			}else{
				range = NSString.skip_range(html, "?event=", range);
			}
			String fideid = NSString.Till_range(html, " ", range);
			range = NSString.skip_range(html, ">", range);
			String name = NSString.Till_range(html, "<", range);

			range = NSString.skip_range(html, "<", range);
			// Country is read after the second "<td>&nbsp;" cell marker that follows the name, and
			// rating after the next one.
			range = NSString.skip_range(html, "<td>&nbsp;", range);
			range = NSString.skip_range(html, "<td>&nbsp;", range);
			String country = NSString.Till_range(html, "<", range);

			range = NSString.skip_range(html, "<td>&nbsp;", range);
			String rating = NSString.Till_range(html, "<", range);
			
			NSMutableDictionary<String, String> dict = new NSMutableDictionary<String, String>();
			dict.setValue_forKey(fideid, "fideid");
			dict.setValue_forKey(name, "name");
			dict.setValue_forKey(country, "country");
			dict.setValue_forKey(rating, "rating");
			
			allPlayers.addObject(dict);

		}
		tableTitle = title;

		int n = allPlayers.count();
		// Rebuilt from scratch as the list 0..n-1, so it matches allPlayers after every parse.
		_playersArray = new NSMutableArray<Integer>();
		for (int i = 0; i < n; i++) {
			_playersArray.addObject(NSNumber.numberWithInt(i));
		}
		
		// filter all results on empty query
		filterPlayers("");
		
		tableView.reloadData();
	}
	/**
	 * An empty query shows every player. Otherwise only players whose name begins with the query,
	 * in any case, stay visible.
	 */
	private void filterPlayers (String query) {
		// The empty query does no copying: _visiblePlayersArray becomes the same list object as
		// _playersArray.
		if (query == "") {
			_visiblePlayersArray = _playersArray;
		} 
		else {
			_visiblePlayersArray.clear();
			// j serves both as a position in _playersArray and as an allPlayers index. That holds
			// only because _playersArray is the identity list built in connectionDidFinish.
			int n = _playersArray.size();
			for (int j = 0; j < n; j++) {
				String s = allPlayers.objectAtIndex(j).valueForKey("name");			
				// With the anchored, case-insensitive options, the query "ab" matches names
				// starting with "Ab" or "AB" but not names that merely contain it.
				NSRange r = NSString.rangeOfString_options(s, query, NSString.NSCaseInsensitiveSearch | NSString.NSAnchoredSearch);
				// Integer.MAX_VALUE marks "not found"
				if (r.location != Integer.MAX_VALUE) {
					_visiblePlayersArray.addObject(j);
				}
			}
		}
	}

	///////////////
	// inherited
	 public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu callbacks only defer to UITableViewController.
        return super.onCreateOptionsMenu(menu);
    }
	public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
	
}
