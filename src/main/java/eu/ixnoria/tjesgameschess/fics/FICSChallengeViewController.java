/*
 * Builds a seek request from three choices (rated or not, color, and initial time with increment)
 * and writes it to the server with FICS.fics.do_write. Section 0 holds Rated and Color as
 * segmented buttons whose listeners update isRated and colorIndex. Section 1 shows the time pair;
 * tapping it opens a TimePickerDialog whose hour and minute stand for the initial time and the
 * increment. The time values start from Settings and are written back there when Create is chosen,
 * so the next challenge opens with the last used pair. Guests see Rated as a fixed No, get an
 * alert when they tap it, and always send unrated.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewCellStyleValue1;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class FICSChallengeViewController extends UITableViewController implements TimePickerDialog.OnTimeSetListener {

	/**
	 * isRated starts true; colorIndex 0 means random, while 1 and 2 are the two colors in button
	 * order; _t_init and _t_inc are copied from Settings when the screen object is made.
	 */
	private boolean isRated=true;private int colorIndex=0;private int _t_init = Settings.fics_time0_index;private int _t_inc = Settings.fics_time1_index;
	private MenuItem menuItem_Create;

	@Override
	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);

		view.setBackgroundColor(0xFFDDDDDD);
		this.setContentView();
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Challenge_VERB);

		tableView.setBackgroundColor(Color.TRANSPARENT);
		tableView.setDataSource(new UITableViewDataSource(){
		public int numberOfSectionsInTableView()
		{
			// Section 0 holds the Rated and Color rows, section 1 the time row.
			return 2;
		}
		public int numberOfRowsInSection(int section)
		{
		int numRowsInSection=0;
			if (section == 0)
				{numRowsInSection = 2;				
				}else if (section == 1)
				{numRowsInSection = 1;				
				}
		return numRowsInSection;
		}
		public String titleForHeaderInSection(int section)
		{
		return "";
		}
		public View cellForRowAtIndexPath(final NSIndexPath indexPath)
		{
				final int section = indexPath.section();
				final int row = indexPath.row();
				final UITableViewCell cell;
				int j;
				int i;
				
				// Finds the row by counting down: section 0 gives j = -1, and there row 0 gives i
				// = -1 (Rated) while row 1 gives i = 0, which becomes -1 after the next decrement
				// (Color). Section 1 gives j = 0, so i = j-1 = -1, and row 0 then gives the time
				// row.
				j = section-1;if (j<0)
				{
					i = row-1;if (i<0)
					{
						// Rated
						if(FICS.fics.guest)
						{
							// Guests get a plain value cell fixed at No instead of buttons.
							UITableViewCellStyleValue1 cv1_cell;
							cv1_cell = new UITableViewCellStyleValue1(uivc_this);
							cell = cv1_cell;
							cell.textLabel.setText(R.string.kLoc_Rated);
							cv1_cell.detailTextLabel.setText(R.string.kLoc_No);
						}else{
							UITableViewAccessoryCell _cell = new UITableViewAccessoryCell(uivc_this);
							cell = _cell;
							_cell.textLabel.setText(R.string.kLoc_Rated);
				        	final SegmentedGroup segmented = new SegmentedGroup(uivc_this);
				            segmented.setOrientation(LinearLayout.HORIZONTAL);
				        	{
				        		RadioButton rb = ((RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null));
				        		rb.setText(MNKit.getString(R.string.kLoc_No));
				        		segmented.addView(rb);
				        	}
				        	{
				        		RadioButton rb = ((RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null));
				        		rb.setText(MNKit.getString(R.string.kLoc_Yes));
				        		segmented.addView(rb);
				        	}
				        	segmented.updateBackground();
							_cell.setAccessoryView(segmented);
				            // Child 0 is No and child 1 is Yes, so isRated picks index 1; e.g. the
				            // default true checks Yes.
				            RadioButton rb = (RadioButton) segmented.getChildAt(isRated ? 1 : 0);
				        	int checkedId = rb.getId();
				        	segmented.check(checkedId);
				        	segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				        		@Override
				        		public void onCheckedChanged(final RadioGroup group, final int checkedId)
				        		{
				        			int i;
				        			// Finds the position of the checked button among the children;
				        			// if none matches, i ends at the child count, 2, which makes
				        			// isRated false.
				        			for (i = 0; i < group.getChildCount(); i++) {
				        				final RadioButton rb = (RadioButton) group.getChildAt(i);
				        				if (rb.getId() == checkedId)
				        				{
				        					break;
				        				}
				        			}
				        			isRated = (i==1);
				        		}
				        	});
						}
						return cell;
					}
					i = i-1;if (i<0)
					{
						// Color
						UITableViewAccessoryCell _cell = new UITableViewAccessoryCell(uivc_this);
						cell = _cell;
						_cell.textLabel.setText(MNKit.getString(R.string.kLoc_Color));
						
			        	final SegmentedGroup segmented = new SegmentedGroup(uivc_this);
			            segmented.setOrientation(LinearLayout.HORIZONTAL);
			            {
			        		RadioButton rb = ((RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null));
			        		rb.setText(MNKit.getString(R.string.kLoc_Color_random));
			        		segmented.addView(rb);
			        	}
			            {
			        		RadioButton rb = ((RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null));
			        		rb.setText(GameController.colorName(0));
			        		segmented.addView(rb);
			        	}
			            {
			        		RadioButton rb = ((RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null));
			        		rb.setText(GameController.colorName(1));
			        		segmented.addView(rb);
			        	}
			        	segmented.updateBackground();
						_cell.setAccessoryView(segmented);
			            // colorIndex picks the button directly: 0 random, 1 colorName(0), 2
			            // colorName(1).
			            RadioButton rb = (RadioButton) segmented.getChildAt(colorIndex);
			        	int checkedId = rb.getId();
			        	segmented.check(checkedId);
			        	segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			        		@Override
			        		public void onCheckedChanged(final RadioGroup group, final int checkedId)
			        		{
			        			int i;
			        			for (i = 0; i < group.getChildCount(); i++) {
			        				final RadioButton rb = (RadioButton) group.getChildAt(i);
			        				if (rb.getId() == checkedId)
			        				{
			        					break;
			        				}
			        			}
			        			// Stores the position, not the view id, so handleCreateChallenge
			        			// can switch on 0, 1 or 2.
			        			colorIndex = i;
			        		}
			        	});
						return cell;						
					}
				}i=j-1;if (i<0)
				{
							i = row-1;if (i<0)
							{// time and increment
								UITableViewCellStyleValue1 cv1_cell;
								cv1_cell = new UITableViewCellStyleValue1(uivc_this);
								cell = cv1_cell;
								cell.textLabel.setText(MNKit.getString(R.string.kLoc_Time_increment));
								// E.g. _t_init 5 and _t_inc 2 show as "5:02".
								cv1_cell.detailTextLabel.setText(String.format("%d:%02d", _t_init, _t_inc));
								return cell;
							}
				}
				return null;
		}// end of cellForRowAtIndexPath()
		});// end of UITableViewDataSource
		tableView.setDelegate(new UITableViewDelegate(){
		public void didSelectRowAtIndexPath(final UITableView uiTableView, final View selectedView, final NSIndexPath indexPath)
		{
				final int section = indexPath.section();
				final int row = indexPath.row();
				
				if (section == 0)
				{
					if (row == 0)
					{
						// Only guests react to a tap on Rated; everyone else uses the segmented
						// buttons.
						if(FICS.fics.guest) handleGuest();
					}
				}else if (section == 1)
				{
					if (row == 0)
					{
						// The time row is the only row that opens a dialog.
						handleTime();
					}
				}
		}
		});
	}
	private void handleGuest()
	{
		UIAlertView AlertV = new UIAlertView(uivc_this);
		AlertV.setTitle(R.string.kLoc_FICS_connected_guest);
		AlertV.setMessage(R.string.kLoc_FICS_unrated_games);
		AlertV.setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
			});
		AlertV.setIcon(android.R.drawable.ic_dialog_alert);
		AlertV.show();
	}
	private void handleCreateChallenge()
	{
	// Saved before sending so the next challenge screen starts from these values.
	Settings.fics_time0_index = _t_init;
	Settings.fics_time1_index = _t_inc;
	String time0 = ""+_t_init;
	String time1 = ""+_t_inc;
	String ratedString;
	// Guests can only play unrated games
	if(isRated && !FICS.fics.guest) ratedString = "rated"; else ratedString = "unrated";
	String color = "";
	// colorIndex 0 leaves color empty, so no color word is sent.
	switch(colorIndex)
	{
	case 0: break;
	case 1: color = "white";break;
	case 2: color = "black";break;
	}
	String randomString = "";
	// E.g. 5, 2, rated and white give "1 seek 5 2 rated white \n"; with random color the empty
	// word leaves two spaces: "1 seek 5 2 rated  \n".
	String command = "1 seek "+time0+" "+time1+" "+ratedString+" "+color+" "+randomString+"\n";
	FICS.fics.do_write(command);
	// Closes the screen right after the write; no server reply is awaited here.
	finish();
	}
	private void handleTime()
	{
		// The time picker's hour and minute fields hold the initial time and the increment
		int hourOfDay = _t_init;
		int minute = _t_inc;
		// Marks which picker is open so onTimeSet can recognise it; 4 is the only value onTimeSet
		// handles.
		tag = 4;
		// In 24-hour view the hour runs from 0 to 23 and the minute from 0 to 59, which bound the
		// initial time and the increment.
		final TimePickerDialog _timePickerDialog = new TimePickerDialog(this,this,hourOfDay,minute,/*is24HourView*/true);
		_timePickerDialog.setTitle(MNKit.getString(R.string.kLoc_Time_increment));
		_timePickerDialog.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		menuItem = menu.add(R.string.kLoc_Create);
		menuItem_Create = menuItem;
		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean consumed=true;
		// Create sends the seek; any other item goes to the superclass.
		if (menuItem == menuItem_Create)
		{
		handleCreateChallenge();
		}
		else
		{
			consumed = super.onOptionsItemSelected(menuItem);
		}
		return consumed;
	}


	@Override
	   public void onBackPressed() {
	      super.onBackPressed();
		}
	@Override
	public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute)
	{
		// Only the picker tagged 4 changes the time pair; the reload runs in either case.
		switch (this.tag)
		{
			case 4:
			{
				_t_init = hourOfDay;_t_inc = minute;
			}
			break;
		}
		// Reloads so the time row shows the new pair.
		tableView.reloadData();
	}
}
