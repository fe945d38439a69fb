/*
 * Lists the videos of one category node. Each child node is a row titled by its "name" attribute,
 * with a subtitle made from its "time" and optional "speaker" attributes. Tapping a row opens the
 * node's "url" with an ACTION_VIEW intent, so the system picks the app that shows it. The node
 * comes from static_tree when the category screen has set it; otherwise it is looked up in
 * videos.xml by the row number passed in the Intent.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNXMLDOM;
import eu.ixnoria.lib.mnkit.MNXMLNode;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.tjesgameschess.R;

public class VideosViewController 
	extends UITableViewController 
	{
	/**
	 * Set by VideoCategoriesViewController just before this screen starts.
	 */
	public static MNXMLNode static_tree;
	/**
	 * This screen's own category node, each child being one video.
	 */
	private MNXMLNode tree;
	private byte androidAppActivity;
	@Override protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		view.setBackgroundColor(0xFFDDDDDD);
		setContentView();
		ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(R.string.kLoc_Videos);
		actionBar.setDisplayShowTitleEnabled(true);
		// Copied into the instance so that this list keeps its category when static_tree is later
		// set for another screen. A screen recreated after the process was killed finds no
		// static_tree and reads its category, by the Intent's number, from videos.xml.
		tree = static_tree != null ? static_tree : MNXMLDOM.loadFromString(NSFileHandle.readAsString(this, "videos.xml"))
			.children.objectAtIndex(getIntent().getIntExtra("category", 0));

		tableView.setBackgroundColor(0);
		tableView.setDataSource(new UITableViewDataSource()
			{
			@Override 
			public int numberOfRowsInSection(int section) 
				{
				return tree.children.count();
				}
			@Override 
			public String titleForHeaderInSection(int section)
				{
				return null;
				}
			@Override 
			public View cellForRowAtIndexPath(NSIndexPath indexPath)
				{
				int row = indexPath.row();
				UITableViewCell cell = new UITableViewSubtitleCell(VideosViewController.this);
				MNXMLNode node = tree.children.objectAtIndex(row);
				cell.textLabel.setText(node.att("name"));
				String attTime = node.att("time");
				String attSpeaker = node.att("speaker");
				String subtitle;
				// A missing speaker leaves the time alone; otherwise two spaces join them, e.g.
				// time "5:40" and speaker "A" give "5:40  A".
				if (attSpeaker == null)
					subtitle = attTime;
				else
					subtitle = attTime + "  " + attSpeaker;
				cell.detailTextLabel.setText(subtitle);
				return cell;
				}
			});
		tableView.setDelegate(new UITableViewDelegate()
			{
			@Override 
			public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath)
				{
				int row = indexPath.row();
				MNXMLNode node = tree.children.objectAtIndex(row);
				// The row's link is given to any app that can view it; the choice of app is left
				// to the system.
				String url = node.att("url");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				startActivity(browserIntent);
				}
			});
		}
	}
