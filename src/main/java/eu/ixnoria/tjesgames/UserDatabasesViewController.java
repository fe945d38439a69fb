/*
 * Lists the files in the app's data directory, one row each. Tapping a row opens a games screen on
 * that file, passing the database and delegate through static fields. A long press opens a context
 * menu to delete (after a confirm), rename, email or export the file; a swipe deletes without
 * asking. selectedRow, set by the context menu or the swipe, tells each handler which entry of
 * files to act on. After each change getFiles relists the directory and the table is reloaded.
 * Export takes two steps: handleExport keeps the path in filelocation and asks for a target
 * document, and onActivityResult copies the file there.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;

import eu.ixnoria.lib.foundation.NSError;
import eu.ixnoria.lib.foundation.NSFileManager;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.lib.mnkit.MNToast;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgameschess.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserDatabasesViewController
	extends DatabaseViewController
	{
	/**
	 * Read once in onCreate into gamesDelegate, which is then passed on to each
	 * GamesViewController opened from this list.
	 */
	public static GamesDelegate static_gamesDelegate;
	public GamesDelegate gamesDelegate;
	/**
	 * Current directory listing; row i shows files[i], and null gives an empty table.
	 */
	public File[] files;
	/**
	 * Lets onActivityResult tell the export result apart from other results, which go to the
	 * superclass.
	 */
	private static final int SAF_WRITE_REQUEST_CODE = 43;
	private MenuItem menuItem_Rename;
	private MenuItem menuItem_Email;
	private MenuItem menuItem_Delete;
	private MenuItem menuItem_Export;
	private byte androidAppActivity;
	/**
	 * Absolute path of the file being exported, kept from handleExport until onActivityResult.
	 */
	private String filelocation;
    @Override protected void onCreate(Bundle savedInstanceState) 
        {

        super.onCreate(savedInstanceState);
        gamesDelegate = static_gamesDelegate;
       	view.setBackgroundColor(0xFFDDDDDD);
        setContentView();
 		ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_User_databases);
        
        // Shown while the list is empty; getFiles calls updateOverlay after each listing.
        setOverlayText(R.string.kLoc_Empty_user_database);
        
		tableView.setBackgroundColor(0);
		tableView.setDataSource(new UITableViewDataSource()
			{
			@Override public int numberOfRowsInSection(int section)
				{
				if (files == null)
					return 0;
				else
					return files.length;
				}

			@Override public String titleForHeaderInSection(int section)
				{
				return null;
				}

			@Override public View cellForRowAtIndexPath(NSIndexPath indexPath)
				{
				int row = indexPath.row();
				// Rows index straight into files, so files must be the listing the table was last
				// reloaded with.
				File file = files[row];
				final String filename = file.getName();

				UITableViewCell cell = new UITableViewDefaultCell(UserDatabasesViewController.this);
				// Each cell gets the context menu; onCreateContextMenu finds the row again through
				// cell.tag.
				UserDatabasesViewController.this.registerForContextMenu(cell);
				cell.textLabel.setText(filename);
				cell.tag = row;
				cell.setOnClickListener(new View.OnClickListener()
					{
					public void onClick(View v)
						{
						String dir = Global.dataDir();
						// Built from the name captured when the cell was made, not from files at
						// tap time.
						MNPath path = MNPath.externalPath(dir + File.separator + filename);
						Database database = new Database(path);
						// GamesViewController reads these statics, so they must be set before the
						// intent is pushed.
						GamesViewController.static_database = database;
						GamesViewController.static_gamesDelegate = UserDatabasesViewController.this.gamesDelegate;
						Intent intent = new Intent(UserDatabasesViewController.this, GamesViewController.class);
						UserDatabasesViewController.this.pushIntent(intent);
						}
					});
				return cell;
				}
			@Override public boolean isSwipeEnabledRowAtIndexPath(
					NSIndexPath indexPath) 
				{
				return true;
				}
			});

		tableView.setDelegate(new UITableViewDelegate()
			{
			@Override public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath)
				{
				}
			@Override public void didSelectSwipeMenuAtIndexPath(UITableView tableView, NSIndexPath indexPath, int index) 
				{
				int row = indexPath.row();
				// The swipe menu holds only the delete item, so index is not checked and the file
				// is removed with no confirmation.
				selectedRow = row;
				deleteFile();
				}
			});

		tableView.setMenuCreator(new SwipeMenuCreator()
			{
			@Override public void create(SwipeMenu menu)
				{
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(MNDisplay.dp2px(90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
				}
			});

		// Fills files for the first display.
		getFiles();
        }

	/**
	 * Removes the file at selectedRow, shows an error toast if removal fails, and always relists
	 * and reloads so rows match the directory again.
	 */
	private void deleteFile() 
		{
		int row = selectedRow;
		File file = files[row];
		String filename = file.getName();
		String dir = Global.dataDir();
		MNPath path = MNPath.externalPath(dir + File.separator + filename);
		NSError error = null;
		if (!NSFileManager.defaultManager().removeItemAtPath_error(path, error))
			new MNToast(this, MNKit.getString(R.string.kLoc_Error), 0).show();
		getFiles();
		tableView.reloadData();
		}

    /**
     * Asks before deleting; deleteFile reads selectedRow only when OK is pressed.
     */
    private void handleDelete() 
    	{
		int row = selectedRow;
		File file = files[row];
		final String filename = file.getName();
		UIAlertView alertView = new UIAlertView(this);
		alertView.setTitle(filename);
		alertView.setMessage(NSString.questionString(MNKit.getString(R.string.kLoc_Delete)));
		alertView.setPositiveButton(R.string.kLoc_OK, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int whichButton)
				{
				deleteFile();
				}
			});
		alertView.setNegativeButton(R.string.kLoc_APPLE_Cancel, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int whichButton)
				{			
				}
			});
		alertView.show();
		}
	/**
	 * Pre-fills the name without its extension and selects it all; on OK the "pgn" extension is
	 * added back, e.g. "games.pgn" shows "games" and an entry of "club" moves the file to
	 * "club.pgn". A failed move shows a toast, and the list is reloaded either way.
	 */
	private void handleRename()
		{
		int row = selectedRow;
		final File srcFile = files[row];
		String srcFilename = srcFile.getName();
		srcFilename = NSString.stringByDeletingPathExtension(srcFilename);
		final EditText input = new EditText(this);
		input.setText(srcFilename);
		input.setSelection(0, srcFilename.length());
		UIAlertView alertView = new UIAlertView(this);
		alertView.setTitle(R.string.kLoc_Enter_filename);
		alertView.setView(input);
		alertView.setPositiveButton(R.string.kLoc_OK, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int whichButton)
				{
				String dstFilename = input.getText().toString();
				dstFilename = NSString.stringByAppendingPathExtension(dstFilename, "pgn");
				String dir = Global.dataDir();
				MNPath srcPath = MNPath.externalPath(dir + File.separator + srcFile.getName());
				MNPath dstPath = MNPath.externalPath(dir + File.separator + dstFilename);
				NSError error = null;
				if (!NSFileManager.defaultManager().moveItemAtPath_toPath_error(srcPath, dstPath, error))
					new MNToast(UserDatabasesViewController.this, MNKit.getString(R.string.kLoc_Error), 0).show();
				getFiles();
				tableView.reloadData();
				}
			});
		alertView.setNegativeButton(R.string.kLoc_APPLE_Cancel, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int whichButton)
				{			
				}
			});
		alertView.show();
		}
	/**
	 * Sends the file as a stream attachment on external storage, with its name as the subject,
	 * through a chooser so the user picks the app.
	 */
	private void handleEmail() 
		{
		int row = selectedRow;
		File file = files[row];
		String filename = file.getName();
		File sd = Environment.getExternalStorageDirectory();
		String filelocation = sd.toString() + File.separator + Global.dataDir() + File.separator + filename;
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, filename);
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(filelocation)));
		String title = MNKit.getString(R.string.kLoc_Send_email);
		startActivity(Intent.createChooser(emailIntent, title));
		}
	private void handleExport() 
		{
		int row = selectedRow;
		File file = files[row];
		String filename = file.getName();
		File sd = Environment.getExternalStorageDirectory();
		filelocation = sd.toString() + File.separator + Global.dataDir() + File.separator + filename;
		// Opens the system create-document dialog with the file name suggested. The outcome comes
		// back through onActivityResult, which copies the file at filelocation to the chosen document.
		createFile("*/*", filename);
		}
	/**
	 * Asks the system create-document screen for a new openable document with the suggested name;
	 * the result comes back with SAF_WRITE_REQUEST_CODE.
	 */
	private void createFile(String mimeType, String fileName) 
		{
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		startActivityForResult(intent, SAF_WRITE_REQUEST_CODE);
		}

	/**
	 * Relists the data directory into files and updates the empty-list overlay; callers reload the
	 * table after it.
	 */
	private void getFiles()
		{
        String dir = Global.dataDir();
        MNPath path = MNPath.externalPath(dir);
        NSError error = null;
        files = NSFileManager.contentsOfDirectoryAtPath_error(path, error);
        updateOverlay();
		}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
        {
        switch (item.getItemId())
        	{
        	case android.R.id.home:
                // Up in the action bar goes back to the parent screen in this task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        	default:
        		return super.onOptionsItemSelected(item);
        	}
        }
	/**
	 * Row the current action applies to, shared by the context menu, swipe menu and all handlers.
	 */
	private int selectedRow;
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    	{
    	UITableViewCell cell = (UITableViewCell)v;
    	// The tag set in cellForRowAtIndexPath maps the long-pressed cell back to its row.
    	selectedRow = cell.tag;
    	// Kept in fields so onContextItemSelected can match the picked item by identity; they are
    	// rebuilt each time the menu opens.
    	menuItem_Delete = menu.add(R.string.kLoc_Delete);
    	menuItem_Rename = menu.add(R.string.kLoc_Rename);
    	menuItem_Email = menu.add(R.string.kLoc_Email_file);
    	menuItem_Export = menu.add("Export file");
    	}
    @Override public boolean onContextItemSelected(MenuItem item)
    	{
    	if (item == menuItem_Delete)
    		handleDelete();
    	else if (item == menuItem_Rename)
    		handleRename();
    	else if (item == menuItem_Email)
    		handleEmail();
    	else if (item == menuItem_Export)
    		handleExport();
    	else
    		return super.onContextItemSelected(item);
    	// Reached only for the four items of this menu, marking the selection as handled.
    	return true;
    	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    	{
    	switch (requestCode)
    		{
    		case SAF_WRITE_REQUEST_CODE:
    	        // A cancelled create-document screen leaves nothing to do.
    	        if (resultCode == Activity.RESULT_OK) 
    	        	{
    	            Uri uri = null;
    	            if (data != null) 
    	            	{
    	                uri = data.getData();
        	            Log.i("TAG", "Uri: " + uri.toString());
        	            try
        	            	{
        	            	InputStream in = new FileInputStream(filelocation);
        	            	OutputStream out = getContentResolver().openOutputStream(uri);
        	            	// Copies in blocks of up to 8192 bytes until read returns 0 or -1,
        	            	// e.g. 20000 bytes go as 8192, 8192 and 3616.
        	            	byte[] buffer = new byte[8192];
        	            	for (int n; (n = in.read(buffer)) > 0; )
        	            		out.write(buffer, 0, n);
        	            	in.close();
        	            	out.close();
        	            	}
        	            catch (IOException e)
        	            	{
        	            	// A copy failure is only logged; the user gets no message.
        	            	Log.e("TAG", "Export: " + e);
        	            	}
    	            	}
        	        }
    	        break;
    		default:
    	    	// Results of requests this screen did not start are left to the superclass.
    	    	super.onActivityResult(requestCode, resultCode, data);
    			break;
    		}
    	}
	}
