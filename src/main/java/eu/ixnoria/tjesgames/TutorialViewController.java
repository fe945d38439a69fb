/*
 * Runs a scripted chess lesson over a board and a text label. onCreate builds the views, parses
 * the script into tree and lays them out, and viewDidPush runs the first step(). step() walks the
 * script from ind, applying positions and texts until it reaches a node that must wait. The user
 * then resumes it by tapping the label or by playing a move; in the move case doMove and
 * userAnimationEnded advance ind and call step() again. The layout is rebuilt from scratch on
 * every configuration change.
 */
package eu.ixnoria.tjesgames;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNXMLDOM;
import eu.ixnoria.lib.mnkit.MNXMLNode;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;

/**
 * Tutorial screen that walks the children of the root of tutorial.xml in order: "pos" sets up a
 * board position, "text" shows a comment, "move" stops and waits for the user to play a move, and
 * "next" stops without enabling the board until the comment is tapped.
 */
public class TutorialViewController
	extends UIViewController
	implements BoardDelegate
	{
	private byte uiViewController;
	private UIView v;
	/**
	 * Index into tree.children of the next node step() will handle; while the lesson waits it
	 * points at the "move" or "next" node itself.
	 */
	private int ind;
	private MNXMLNode tree;
	private PlayBoardView boardView;
	private UILabel commentLabel;
	private MenuItem menuItem_Last_move;
	private UILabel last_move_label;
	private byte boardDelegate;
	private byte androidAppActivity;
	@Override protected void onCreate(Bundle savedInstanceState)
		{
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		if (MNDisplay.isPhone())
			actionBar.setDisplayShowTitleEnabled(false);
		else
			actionBar.setDisplayShowTitleEnabled(true);		
		// Must run before configureScreen, which places v, boardView and commentLabel and so needs
		// them to exist.
		initScreen();

		String xmlString = NSFileHandle.readAsString(this, "tutorial.xml");
		tree = MNXMLDOM.loadFromString(xmlString);
		// The script is only loaded here; viewDidPush runs the first step.
		ind = 0;
		Configuration config = getResources().getConfiguration();
		configureScreen(config);
		setContentView();
		}
	private void configureView_Play(Configuration config)
		{
		int w = MNDisplay.getWidth();
		int h = MNDisplay.getHeight();
		ActionBar actionBar = getActionBar();
		switch (config.orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				{
				actionBar.show();
				boardView.resizeToFullPortrait();
				int h_bv = boardView.height();
				// The label gets the height left below the board, e.g. h 1920, navbar 100, toolbar
				// 100 and board 1080 leave 640.
				int h_lbl = h - MNDisplay.navbarHeight - MNDisplay.toolbarHeight - h_bv;
				v.addSubview(boardView);
				// The center's y of half the board height puts the board's top edge at 0.
				UIView.setCenter(boardView, w/2, h_bv/2);
				float fontSize = MNDisplay.getMinSize() * 0.05f;
				commentLabel.setFont(UIFont.boldSystemFontOfSize(fontSize));
				v.addSubview(commentLabel);
				UIView.setFrame(commentLabel, 0, h_bv, w, h_lbl);							
				toolbar.setVisibility(View.GONE);
				break;
				}
			case Configuration.ORIENTATION_LANDSCAPE:
				{
				if (MNDisplay.isPhone())
					{
					actionBar.hide();
					boardView.resizeToFullLandscapePhone();
					}
				else
					{
					actionBar.show();
					// On tablets the action bar and toolbar heights are taken off first, so
					// centering uses only the free height.
					h -= MNDisplay.actionBarHeight;
					h -= MNDisplay.toolbarHeight;
					boardView.resizeToLandscapeTablet();
					}
				// Width of the free strip on each side of the centered board, e.g. width 2000 and
				// board 1200 give 400 for the label.
				int w_bv = (w - boardView.width()) / 2;
				int h_bv = h / 2;		
				v.addSubview(boardView);
				UIView.setCenter(boardView, w/2, h/2);
				// The comment takes the space left of the board.
				v.addSubview(commentLabel);
				UIView.setFrame(commentLabel, 0, 0, w_bv, h);
				toolbar.setVisibility(View.GONE);
				break;
				}
			}		
		}
	private void step()
		{
		// "pos" and "text" nodes are applied and passed; "move" and "next" stop the loop before
		// ind++, so ind stays on them. Nodes with other names are skipped.
		while (ind < tree.children.count())
			{
			MNXMLNode node = tree.children.objectAtIndex(ind);
			if (node.name.equals("pos"))
				{
				GameController.startNewGame(node.text);
				boardView.updateData();
				boardView.updatePiecesViews(true);
				boardView.setNeedsDisplay();
				}
			else if (node.name.equals("text"))
				{
				commentLabel.setText(node.text);
				}
			else if (node.name.equals("move"))
				{
				// Only a "move" node enables the board; userAnimationEnded disables it again.
				boardView.active = true;
				break;
				}
			else if (node.name.equals("next"))
				{
				break;
				}
			ind++;
			}
		// Progress shown in the action bar, e.g. stopped at index 3 of 12 children gives "3/12 ",
		// and "12/12 " once the script is done.
		String s = ind + "/" + tree.children.count() + " ";
		last_move_label.setText(s);
		}
	public void initScreen()
		{
		v = new UIView(this);
		view.addView(v);

		boardView = new PlayBoardView(this, 16);
		boardView.delegate = this;
		// Stays inactive until step() reaches a "move" node.
		boardView.active = false;

		commentLabel = new UILabel(this)
			{
			// A tap on the text goes on past a "next" node.
			@Override public void handleClick()
				{
				// Acts only while stopped on a "next" node; the bounds check keeps a tap after the
				// end from reading past the list.
				if (ind < tree.children.count() && tree.children.objectAtIndex(ind).name.equals("next"))
					{
					ind++;
					step();
					}
				}
			};
		commentLabel.setGravity(Gravity.CENTER);

		// Made here, not with the menu: the menu is built after the first step() has run.
		last_move_label = new UILabel(this);
		last_move_label.setFont(UIFont.boldSystemFontOfSize(16f*MNDisplay.scale));
		}
	@Override public void configureScreen(Configuration config) 
		{
		super.configureScreen(config);
		// Clears the old layout so configureView_Play can add the same views again without
		// duplicates.
		v.removeAllViews();
		view.setBackgroundColor(0xFFDDDDDD);
		configureView_Play(config);
		}

	@Override public void viewDidPush()
		{
		step();
		}

	@Override public void onConfigurationChanged(Configuration newConfig) 
		{
		super.onConfigurationChanged(newConfig);
		configureScreen(newConfig);
		}	

	@SuppressWarnings("deprecation")
	@Override public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuItem mi;
		// An item with no title that only shows last_move_label as its action view.
		mi = menu.add("");
		menuItem_Last_move = mi;
		mi.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		mi.setActionView(last_move_label);
		return super.onCreateOptionsMenu(menu);
		}

	@Override public void doMove(int ind) 
		{
		// The parameter ind is a move-list index and hides the ind field here. The move is played
		// without keeping variations, and the script goes on in userAnimationEnded.
		long m = JNI.movelist(ind);
		boolean keepVariations = false;
		GameController.sharedInstance().playMove(m, keepVariations);
		boardView.startUserAnimationForward(m);
		}

	@Override public void computerAnimationForwardEnded(long m)
		{
		}

	@Override public void computerAnimationBackwardEnded()
		{
		}

	@Override public void userAnimationEnded()
		{
		// Syncs the board after the move, locks it, and steps past the "move" node that was
		// waiting.
		GameController.sharedInstance().update(this);
		boardView.updateData();			
		boardView.updatePiecesViews(true);
		boardView.setNeedsDisplay();				
		boardView.active = false;			
		ind++;
		step();
		}
	}
