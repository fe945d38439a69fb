/*
 * Presents a two-section table of game databases: a single row in the first section leads to the
 * user databases, and three rows in the second lead to tournament, candidates/interzonal and
 * world-championship collections. onCreate resolves which GamesDelegate receives the chosen game,
 * then installs a data source and a selection delegate that share one countdown scheme for
 * matching section and row. Each selection hands that delegate to the next screen through a static
 * field and pushes it with an Intent. By default this class is its own delegate, so a picked game
 * starts a two-player game and opens the notation screen.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.PgnMentorCandidatesViewController;
import eu.ixnoria.tjesgameschess.PgnMentorTournamentsViewController;
import eu.ixnoria.tjesgameschess.PgnMentorWorldChampionshipsViewController;
import eu.ixnoria.tjesgameschess.R;

public class DatabasesViewController extends UITableViewController
	implements GamesDelegate
{
	private byte		androidAppActivity;
	private byte		gamesDelegateMarker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A caller can set static_gamesDelegate before launching this screen to receive the result
		// instead; the field is never reset here, so once set it also applies to every later
		// instance.
		gamesDelegate							= this; // default
		if(static_gamesDelegate != null)
		{	
			gamesDelegate 						= static_gamesDelegate;
		}
		
		Boolean sdCardUsable					= Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		view.setBackgroundColor(0xffdddddd);
		
		setContentView();

		ActionBar actionBar						= getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Databases);
		
		
		tableView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		
		tableView.setDataSource(new UITableViewDataSource() 
		{
			@Override
			public int numberOfSectionsInTableView()
			{
				// Section 0 holds the user databases and section 1 the system databases.
				return 1 +1;
			}
			@Override
			public int numberOfRowsInSection(int section)
			{
				int rows			= 0;
				
				// Countdown matching: _section keeps the value before each decrement, so the first
				// test matches section 0 and the second matches section 1; for section 1 the first
				// test sees 1 and fails, leaving section at 0 for the second test, which then
				// matches and gives 3 rows. Any other section keeps 0 rows.
				int _section		= section;
				{
					--section;
					if(_section == 0)
					{
						rows		= 1; 
					}
					else
					{
						_section	= section;
						--section;
						if(_section == 0)
						{
							rows	= 3; 
						}
					}
				}
				return rows;
			}
			@Override
			public String titleForHeaderInSection(int section)
			{
				// Sections outside 0 and 1 get an empty header title.
				String s				= "";

				int _section			= section;
				{	
					--section;
					if(_section == 0)
					{
						s							= MNKit.getString(R.string.kLoc_User_databases);
					}
					else
					{
						_section					= section;
						--section;
						if(_section == 0)
						{
							s						= MNKit.getString(R.string.kLoc_System_databases);
						}
					}
				}
				return s;
			}

			@Override
			public View cellForRowAtIndexPath(NSIndexPath indexPath) 
			{	
				int section 		= indexPath.section();
				int row			 	= indexPath.row();
				
				// A fresh cell is built on every call; it is not reused.
				UITableViewCell cell= new UITableViewDefaultCell(DatabasesViewController.this);
				
				int _section		= section;
				int _row			= row;
				
				{	
					// Row is only decremented when section 0 matched, so for section 1 it reaches
					// the second block unchanged. Example: section 1, row 2 gives tests 2, 1, 0,
					// and only the third matches, labelling the cell World Championships.
					--section;
					if(_section          == 0) 
					{
						--row;
							if(_row      == 0)
							{
								cell.textLabel.setText(R.string.kLoc_User_databases);
							}
					}
				}
				{
					_section = section;
					--section;
					if(_section == 0)
					{
						_row = row;
						--row;
						if(_row 		== 0)
						{
							cell.textLabel.setText(R.string.kLoc_Tournaments);
						}
						_row = row;
						--row;
						if(_row 		== 0)
						{
							cell.textLabel.setText(R.string.kLoc_Candidates_Interzonals);
						}
						_row = row;
						--row;
						if(_row 		== 0)
						{
							cell.textLabel.setText(R.string.kLoc_World_Championships);
						}
					}
				}
				
				return cell;
			}
		});
		
		
		tableView.setDelegate(new UITableViewDelegate() 
		{
			@Override
			public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath)
			{
				int section = indexPath.section();
				int row	 	= indexPath.row();
				
				int _section        = section;
				int _row            = row;
				{
					--section;
					if(_section     == 0)
					{
						--row;
						if(_row     == 0)
						{	
							// The delegate is passed through a static field before the push,
							// because the Intent built here carries only the target class.
							UserDatabasesViewController.static_gamesDelegate 
									= gamesDelegate;
							Intent intent=
								new Intent(DatabasesViewController.this, UserDatabasesViewController.class);
							pushIntent(intent);
						}
					}
				}
				{
					// Same countdown as in cellForRowAtIndexPath: in section 1, row 0, 1 and 2
					// open the tournaments, candidates and world-championships screens
					// respectively.
					_section = section;
					--section;
					if(_section == 0)
					{
						_row = row;
					    --row;
						if(_row == 0)
						{
							DatabaseViewController.static_gamesDelegate = gamesDelegate;
							Intent intent=
								new Intent(DatabasesViewController.this, PgnMentorTournamentsViewController.class);
							pushIntent(intent);
						}
						
						_row = row;
						--row;
						if(_row == 0)
						{
							DatabaseViewController.static_gamesDelegate = gamesDelegate;
							Intent intent=
								new Intent(DatabasesViewController.this, PgnMentorCandidatesViewController.class);
							pushIntent(intent);
						}
						
						_row = row;
						--row;
						if(_row == 0)
						{
							DatabaseViewController.static_gamesDelegate = gamesDelegate;
							Intent intent=
								new Intent(DatabasesViewController.this, PgnMentorWorldChampionshipsViewController.class);
							pushIntent(intent);
						}	
					}
				}
			}
		});
    }
	
	public GamesDelegate												gamesDelegate;
	public static GamesDelegate											static_gamesDelegate;
	
    private void handleCancel() 
	{
    	
		// When the delegate is this screen, selectGameCancelled below is empty, so Cancel has no
		// effect.
		gamesDelegate.selectGameCancelled(this);   	
    }
	
	private MenuItem		 menuItem_Cancel;
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {                
		// The Cancel item exists only in modal mode; otherwise menuItem_Cancel stays null and the
		// identity test in onOptionsItemSelected never matches a real item.
		if(isModal)
        {
		    menuItem_Cancel			= menu.add(R.string.kLoc_APPLE_Cancel);
	        
		    {
           	final int ALWAYS 		   = MenuItem.SHOW_AS_ACTION_ALWAYS;
           	final int WITH_TEXT		   = MenuItem.SHOW_AS_ACTION_WITH_TEXT;
	        menuItem_Cancel.setShowAsActionFlags(ALWAYS | WITH_TEXT);
		    }	
        }
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if	   (item           == menuItem_Cancel)
    	{
    		handleCancel();
    		return true;
    	}
    	else
    	{
    		return super.onOptionsItemSelected(item);
    	}
    }
	@Override
	public void onBackPressed()
	{
		// In modal mode the back key is swallowed, so Cancel is the only exit offered by this
		// class.
		if(!isModal)
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void selectGame(UIViewController sender, long game) 
	{
		// Sets up a human-versus-human game without the engine: the game handle is stored first,
		// so that ourGame() can read it back when the initial position is set up.
		Global.engine = false;
		
		GameController.players = 2;
		
		JNI.setPlayerTypeHumanHuman();

		JNI.ourGameSet(game);
		
		JNI.ourPtrNew();
		
		JNI.setupInitialPositionForGame(JNI.ourGame());
		
		Intent intent=
		new Intent(sender, NotationViewController.class);
		// The notation screen is pushed from the sender, so it opens on top of whichever screen
		// made the selection.
		sender.pushIntent(intent);
	}
	@Override
	public void selectGameCancelled(UIViewController sender) 
	{

	}
	private String			intentType = "*/*";
}
