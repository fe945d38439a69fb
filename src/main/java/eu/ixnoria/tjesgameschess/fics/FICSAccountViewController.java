/*
 * Modal editor for one FICS account. It reads its delegate, account and list row from static
 * fields that must be set before launch, and shows a one-section table with username and password
 * text fields. Text watchers keep the edits in local strings. Done builds a fresh FICSAccount from
 * those strings and passes it with the row to the delegate; Cancel only notifies the delegate.
 * Back is swallowed, so the screen closes only through these two menu actions, and dismissing it
 * is left to the delegate.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewAccessoryCell;
import eu.ixnoria.lib.uikit.UITableViewController;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITextField;
import eu.ixnoria.tjesgameschess.R;

public class FICSAccountViewController extends UITableViewController
{
	/**
	 * Hand-off slots that the caller fills before starting this activity, because an Intent
	 * carries no object references; onCreate copies them once into the instance fields below.
	 */
	public static FICSAccountDelegate static_accountDelegate;
	public static FICSAccount static_account;
	public static int static_row;

	public FICSAccountDelegate delegate;
	public FICSAccount account;
	public int row;

	private UITextField usernameTextField;
	private UITextField passwordTextField;

	/**
	 * Working copies of the edited values. The passed-in account is not modified here, so Cancel
	 * discards the edits simply by never using them.
	 */
	private String username;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		delegate = static_accountDelegate;
		account = static_account;
		row = static_row;

		// account must be non-null at this point: if static_account was not set before launch,
		// this line throws.
		username = account.username;
		password = account.password;

		// UIView
		view.setBackgroundColor(0xffdddddd);

		// UIViewController
		setContentView();

		// UIViewController
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Account);

		// table
		tableView.setBackgroundColor(Color.TRANSPARENT);
		tableView.setDataSource(new UITableViewDataSource()
		{
			@Override
			public int numberOfRowsInSection(int section)
			{
				int ret = 0;
				switch(section)
				{
					case 0:
						// Only section 0 exists, with two rows: row 0 for the username and row 1
						// for the password.
						ret = 2;
						break;
				}
				return ret;
			}

			@Override
			public String titleForHeaderInSection(int section)
			{
				String ret = null;
				switch(section)
				{
					case 0:
						ret = MNKit.getString(R.string.kLoc_FICS_Account_Settings);
						break;
				}
				return ret;
			}

			@Override
			public View cellForRowAtIndexPath(NSIndexPath indexPath)
			{
				int s = indexPath.section();
				int r = indexPath.row();
				UITableViewAccessoryCell cell = new UITableViewAccessoryCell(FICSAccountViewController.this);
				switch(s)
				{
					case 0:
						switch(r)
						{
							case 0:
							{
								// A new field is created every time this cell is built and is
								// seeded from the current username copy, so text typed earlier
								// survives the cell being recreated.
								createUsernameTextField();

								cell.textLabel.setText(R.string.kLoc_Username);
								cell.setAccessoryView(usernameTextField);
							}
								break;
							case 1:
							{
								createPasswordTextField();

								cell.textLabel.setText(R.string.kLoc_Password);
								cell.setAccessoryView(passwordTextField);
							}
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
						switch(r)
						{
							default:
								break;
						}
						break;
				}
			}
		});
	}

	private void handleCancel()
	{
		delegate.handleFICSAccountCancel(this);
	}

	private void handleDone()
	{
		// Builds a new object instead of changing account, so the receiver decides whether to
		// replace the stored entry at row.
		FICSAccount a = new FICSAccount();
		a.username = username;
		a.password = password;
		delegate.handleFICSAccountChanged(this, a, row);
	}

	private void createUsernameTextField()
	{
		usernameTextField = new UITextField(this);
		usernameTextField.setText(username);
		usernameTextField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{

			}
			@Override
			public void afterTextChanged(Editable s)
			{
				username = s.toString(); // aka usernameTextField.getText().toString()
			}
		});
	}

	private void createPasswordTextField()
	{
		passwordTextField = new UITextField(this);
		passwordTextField.setText(password);
		passwordTextField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{

			}
			@Override
			public void afterTextChanged(Editable s)
			{
				password = s.toString(); // aka passwordTextField.getText().toString()
			}
		});
	}

	// **************************************************************************
	@Override
	public void onBackPressed()
	{
		// Back is ignored so the user has to pick Cancel or Done, and both of those reach the
		// delegate.
		return; // don't go back
	}

	// android
	private byte androidAppActivity;
	private MenuItem menuItem_Cancel;
	private MenuItem menuItem_Done;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menuItem_Cancel = menu.add(R.string.kLoc_APPLE_Cancel);

		menuItem_Cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menuItem_Done = menu.add(R.string.kLoc_APPLE_Done);

		menuItem_Done.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	// android
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Compares by identity against the items saved in onCreateOptionsMenu. The two handled
		// items return true; any other item goes to the superclass.
		if(item == menuItem_Cancel)
			this.handleCancel();
		else if(item == menuItem_Done)
			this.handleDone();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
}
