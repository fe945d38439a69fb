/*
 * Shows the video categories from videos.xml as a list. The XML is parsed into the static tree the
 * first time the screen opens and reused after that. Each child of the root is one row, showing
 * its "name" attribute and the number of videos it holds. Selecting a row opens
 * VideosViewController, handing over the category node through a static field and its row number
 * through the Intent.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNXMLDOM;
import eu.ixnoria.lib.mnkit.MNXMLNode;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewCellStyleValue1;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgameschess.R;

public class VideoCategoriesViewController 
	extends UITableViewController 
	{
	/**
	 * Shared by all instances and kept for the life of the process once loaded.
	 */
	public static MNXMLNode tree = null;
	private byte androidAppActivity;
	@Override protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		view.setBackgroundColor(0xFFDDDDDD);
		setContentView();

		ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(R.string.kLoc_Videos);
		actionBar.setDisplayShowTitleEnabled(true);

		// Parses only when no earlier instance has loaded the file.
		if (tree == null) 
			{
			String xmlString = NSFileHandle.readAsString(this, "videos.xml");
			tree = MNXMLDOM.loadFromString(xmlString);
			}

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
				UITableViewCell cell = new UITableViewCellStyleValue1(VideoCategoriesViewController.this);
				MNXMLNode node = tree.children.objectAtIndex(row);
				cell.textLabel.setText(node.att("name"));
				// Count of the category's child nodes, that is, its videos.
				cell.detailTextLabel.setText("" + node.children.count());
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
				VideosViewController.static_tree = node;
				Intent intent = new Intent(VideoCategoriesViewController.this, VideosViewController.class);
				// Lets the next screen find the category in videos.xml again if static_tree is
				// gone.
				intent.putExtra("category", row);
				pushIntent(intent);
				}
			});
		}
	}
