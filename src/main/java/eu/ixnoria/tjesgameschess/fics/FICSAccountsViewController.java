/*
 * Lists the saved FICS accounts below a guest entry and lets the user select, add, edit or delete
 * an account, choose port 23 or 5000, and start a login. All state lives in shared Settings
 * fields: fics_accounts holds the list and fics_selectedAccount holds the chosen index, where -1
 * means the guest. Add and edit open modal screens. Their delegate callbacks, at the end of this
 * class, dismiss the sender, update Settings and reload the table. Adding an account requires
 * Pro.isUnlocked(); without it an alert offers an info screen, and a fourth section with a
 * registration row is shown.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgames.Pro;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.WhyProViewController;

import info.hoang8f.android.segmented.SegmentedGroup;

public class FICSAccountsViewController extends UITableViewController implements FICSAddAccountDelegate, FICSAccountDelegate
{
	/**
	 * Read once in onCreate. It decides the section count and whether Add opens the editor, and a
	 * later change to Pro.isUnlocked() is not seen until this screen is recreated.
	 */
	private boolean unlocked;

	private FICSLogin ficsLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		unlocked = Pro.isUnlocked();

		// UIView
		view.setBackgroundColor(0xffdddddd);

		// UIViewController
		setContentView();

		// UIViewController
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Accounts);

		// table
		tableView.setBackgroundColor(Color.TRANSPARENT);
		tableView.setDataSource(new UITableViewDataSource()
		{
			@Override
			public int numberOfSectionsInTableView()
			{
				// Sections 0 to 2 are always present; section 3, the register row, appears only
				// when not unlocked.
				return unlocked ? 3 : 4;
			}

			@Override
			public int numberOfRowsInSection(int section)
			{
				int ret = 0;
				switch(section)
				{
					case 0:
						// Adds one extra row for the guest entry at row 0, so 2 saved accounts
						// give 3 rows.
						ret = Settings.fics_accounts.count()+1;
						break;
					case 1:
						ret = 3;
						break;
					case 2:
						ret = 1;
						break;
					case 3:
						ret = 1;
						break;
				}
				return ret;
			}

			@Override
			public String titleForHeaderInSection(int section)
			{
				// The empty default gives section 3 a blank header.
				String ret = "";
				switch(section)
				{
					case 0:
						ret = MNKit.getString(R.string.kLoc_Accounts);
						break;
					case 1:
						ret = MNKit.getString(R.string.kLoc_Actions);
						break;
					case 2:
						ret = MNKit.getString(R.string.kLoc_APPLE_Settings);
						break;
				}
				return ret;
			}

			@Override
			public View cellForRowAtIndexPath(NSIndexPath indexPath)
			{
				int s = indexPath.section();
				int r = indexPath.row();
				UITableViewAccessoryCell cell = new UITableViewAccessoryCell(FICSAccountsViewController.this);
				switch(s)
				{
					case 0:
						if(r == 0)
						{
							cell.textLabel.setText(R.string.kLoc_Guest_account);

							// Accessory type 3 marks whichever row matches fics_selectedAccount;
							// an index of -1 puts it on the guest row.
							if(Settings.fics_selectedAccount == -1)
								cell.setAccessoryType(FICSAccountsViewController.this, 3);
						}
						else
						{
							// Rows after the guest shift down by one to give the list index, so
							// row 2 shows fics_accounts[1]. A row past the end of the list is left
							// blank.
							r -= 1;
							if(r < Settings.fics_accounts.count())
							{
								FICSAccount account = Settings.fics_accounts.objectAtIndex(r);
								cell.textLabel.setText(account.username);

								if(r == Settings.fics_selectedAccount)
									cell.setAccessoryType(FICSAccountsViewController.this, 3);
							}
						}
						break;
					case 1:
						int selectedAccount = Settings.fics_selectedAccount;
						switch(r)
						{
							case 0:
								cell.textLabel.setText(MNKit.getString(R.string.kLoc_Add_Account)+"...");
								break;
							case 1:
								cell.textLabel.setText(MNKit.getString(R.string.kLoc_Edit_Account)+"...");

								// Edit and Delete are disabled while the guest is selected,
								// because there is no list entry for them to act on.
								if(selectedAccount == -1)
									cell.setEnabled(false);
								break;
							case 2:
								cell.textLabel.setText(R.string.kLoc_Delete_Account);

								if(selectedAccount == -1)
									cell.setEnabled(false);
							break;
						}
						break;
					case 2:
						switch(r)
						{
							case 0:
								cell.textLabel.setText(R.string.kLoc_Port);

								SegmentedGroup segmentedGroup = new SegmentedGroup(uivc_this);
								segmentedGroup.setOrientation(LinearLayout.HORIZONTAL);

								// Child order matters: index 0 is port 23 and index 1 is port
								// 5000. This matches both the initial selection below and the
								// index test in the listener.
								RadioButton port23Button = (RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
								port23Button.setText("23");
								segmentedGroup.addView(port23Button);

								RadioButton port5000Button = (RadioButton)uivc_this.getLayoutInflater().inflate(R.layout.radio_button_item, null);
								port5000Button.setText("5000");
								segmentedGroup.addView(port5000Button);

								segmentedGroup.updateBackground();

								cell.setAccessoryView(segmentedGroup);

								// The saved flag picks which button starts checked. The listener
								// is attached only after check(), so this initial selection does
								// not write back to Settings.
								RadioButton selectedPortButton=(RadioButton) segmentedGroup.getChildAt(Settings.fics_port_5000 ? 1 : 0);
								int selectedId = selectedPortButton.getId();
								segmentedGroup.check(selectedId);
								segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(RadioGroup group, int checkedId)
									{
										// Maps the checked id back to a child index. If no child
										// matches, newIdx stays 0 and port 23 is stored.
										int newIdx = 0;
										for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++)
										{
											RadioButton v = (RadioButton) group.getChildAt(childIndex);
											if (v.getId() == checkedId)
											{
												newIdx = childIndex;
												break;
											}
										}
										Settings.fics_port_5000 = (newIdx == 1);
									}
								});
								break;
						}
						break;
					case 3:
						switch(r)
						{
							case 0:
								cell.textLabel.setText(MNKit.getString(R.string.kLoc_Register_at_FICS));
								break;

						}
						break;
				}
				return cell;
			}
		});
		tableView.setDelegate(new UITableViewDelegate()
		{
			@Override
			public void didSelectRowAtIndexPath(UITableView tableView, View cell,
					NSIndexPath indexPath)
			{
				int s = indexPath.section();
				int r = indexPath.row();
				switch(s)
				{
					case 0:
						if(r == 0)
						{
							// Selecting a row only updates Settings and reloads the table so the
							// marker moves; it does not log in.
							Settings.fics_selectedAccount = -1;
							FICSAccountsViewController.this.tableView.reloadData();
						}
						else
						{
							// Uses the same one-row shift as cellForRowAtIndexPath, so row 1
							// selects index 0.
							r -= 1;
							if(r < Settings.fics_accounts.count())
							{
								Settings.fics_selectedAccount = r;
								FICSAccountsViewController.this.tableView.reloadData();
							}
						}
						break;
					case 1:
						switch(r)
						{
							case 0:
								if(unlocked)
								{
									// The add screen takes its delegate from this static, so it
									// has to be set before the intent is pushed.
									FICSAddAccountViewController.static_addAccountDelegate = FICSAccountsViewController.this;

									Intent intent = new Intent(FICSAccountsViewController.this, FICSAddAccountViewController.class);
									pushModalIntent(intent);
								}
								else
								{
									String alertTitle = MNKit.getString(R.string.kLoc_Unlock_title);
									String alertText = MNKit.getString(R.string.kLoc_Unlock_text);

									UIAlertView alert = new UIAlertView(uivc_this);
									alert.setTitle(alertTitle);
									alert.setMessage(alertText);
									alert.setPositiveButton(R.string.kLoc_Info, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){
										Intent intent = new Intent(FICSAccountsViewController.this, WhyProViewController.class);
										pushIntent(intent);
									}});
									alert.setNegativeButton(R.string.kLoc_APPLE_Cancel, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}});
									alert.setIcon(android.R.drawable.ic_dialog_alert);
									alert.show();
								}
								break;
							case 1:
							{
								int selectedAccount = Settings.fics_selectedAccount;
								// Keeps objectAtIndex from being called with the guest index -1,
								// whatever the cell's enabled state.
								if(selectedAccount == -1)
									break;

								FICSAccount account = Settings.fics_accounts.objectAtIndex(selectedAccount);
								handleEdit(account, selectedAccount);
								break;
							}
							case 2:
								if(Settings.fics_selectedAccount == -1)
									break;

								handleDelete();
								break;
						}
						break;
					case 2:
						switch(r)
						{
							case 0:
								break;
						}
						break;
					case 3:
						switch(r)
						{
							case 0:
								handleRegister();
								break;
						}
						break;
				}
			}
		});
	}

	private void handleLogin()
	{
		// Creates a new FICSLogin bound to this controller on every Login tap and keeps the
		// reference in the field.
		ficsLogin = new FICSLogin(this);
		ficsLogin.login();
	}

	private void handleEdit(FICSAccount account, int row)
	{
		// The statics must be filled before the intent, since FICSAccountViewController copies
		// them in its onCreate. row is the list index that comes back in handleFICSAccountChanged.
		FICSAccountViewController.static_accountDelegate = this;
		FICSAccountViewController.static_account = account;
		FICSAccountViewController.static_row = row;

		Intent intent = new Intent(this, FICSAccountViewController.class);
		pushModalIntent(intent);
	}

	private void handleDelete()
	{
		// Removes the selected entry and moves the index back when the removed entry was the last
		// one. For example, 3 accounts with index 2 selected leave 2 accounts with index 1
		// selected, and deleting the only account leaves index -1, the guest.
		Settings.fics_accounts.removeObjectAtIndex(Settings.fics_selectedAccount);
		if(Settings.fics_selectedAccount == Settings.fics_accounts.count())
			--Settings.fics_selectedAccount;
		this.tableView.reloadData();
	}

	private void handleRegister()
	{
		// Opens the registration page in whichever app handles ACTION_VIEW. If no such app exists,
		// ActivityNotFoundException is swallowed and the tap does nothing.
		try
		{
			String url = "http://www.freechess.org/Register";
			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}
		catch(ActivityNotFoundException e)
		{
		}
	}

	// **************************************************************************
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// android
	private byte androidAppActivity;
	private byte uiViewController;
	private byte ficsAddAccountDelegate;
	private byte ficsAccountDelegate;
	private MenuItem menuItem_Login;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menuItem_Login = menu.add(R.string.kLoc_Login);

		menuItem_Login.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	// android
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
		// Only the Login item is handled here; every other item falls through to the superclass.
		if(item == menuItem_Login)
		{
			this.handleLogin();
			ret = true;
		}
		else
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

	// **************************************************************************
	// FICSAddAccountDelegate
	@Override
	public void handleFICSAddAccountAdd(UIViewController sender, FICSAccount account)
	{
		// Dismisses the sender first, then updates Settings and reloads the list.
		sender.dismissModalViewController();

		// The index is taken before addObject, so it equals the new element's position: with 2
		// accounts it becomes 2, and the added account ends up selected.
		Settings.fics_selectedAccount = Settings.fics_accounts.count();
		Settings.fics_accounts.addObject(account);
		this.tableView.reloadData();
	}

	// FICSAddAccountDelegate
	@Override
	public void handleFICSAddAccountCancel(UIViewController sender)
	{
		sender.dismissModalViewController();
	}

	// **************************************************************************
	// FICSAccountDelegate
	@Override
	public void handleFICSAccountChanged(UIViewController sender, FICSAccount account, int idx)
	{
		sender.dismissModalViewController();

		// idx is the row handed to handleEdit, so the edited account replaces its own entry and
		// the selection stays the same.
		Settings.fics_accounts.replaceObjectAtIndex_withObject(idx, account);
		this.tableView.reloadData();
	}

	// FICSAccountDelegate
	@Override
	public void handleFICSAccountCancel(UIViewController sender)
	{
		sender.dismissModalViewController();
	}
}
