/*
 * Collects a username and password for a new server account in a one-section, two-row table and
 * hands the result to a delegate. The caller must set static_addAccountDelegate before this
 * activity starts, because onCreate copies it into delegate and both Cancel and Add call through
 * it. Each row builds a fresh text field seeded from the cached username or password string. The
 * field's watcher writes each edit back into that string, so a rebuilt row keeps what was typed.
 * Add packs the fields' current text into a FICSAccount and passes it on; leaving the screen is up
 * to the delegate.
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

public class FICSAddAccountViewController extends UITableViewController

{
	/**
	 * Handoff slot read only once, in onCreate; setting it again later does not change the
	 * delegate of a screen that already exists.
	 */
	public static FICSAddAccountDelegate static_addAccountDelegate;
	public FICSAddAccountDelegate delegate;
	/**
	 * Last typed username, kept so that a row rebuilt by the table starts with the same text;
	 * empty until the user types.
	 */
	private String username="";
	/**
	 * Same cache for the password row.
	 */
	private String password="";
	private UITextField usernameTextField;
	private UITextField passwordTextField;
	private MenuItem menuItem_Cancel;
	private MenuItem menuItem_Add;

	@Override
	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		// Cancel and Add both call this delegate, so the static handoff has to be set before the
		// screen starts.
		delegate = static_addAccountDelegate;

		view.setBackgroundColor(0xFFDDDDDD);
		this.setContentView();
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.kLoc_Account);
		tableView.setBackgroundColor(Color.TRANSPARENT);
		tableView.setDataSource(new UITableViewDataSource(){
		public int numberOfRowsInSection(int section)
		{
		// Only section 0 exists, with the username row then the password row; any other section
		// reports zero rows.
		int numRowsInSection=0;
		switch (section)
		{
			case 0:
				numRowsInSection = 2;				
				break;
		}
		return numRowsInSection;
		}
		public String titleForHeaderInSection(int section)
		{
		// Header text only for section 0; other sections get null.
		String s=null;
		switch (section)
		{
			case 0:
				s = MNKit.getString(R.string.kLoc_FICS_Account_Settings);				
				break;
		}
		return s;
		}
		public View cellForRowAtIndexPath(final NSIndexPath indexPath)
		{
				final int section = indexPath.section();
				final int row = indexPath.row();
				final UITableViewAccessoryCell cell = new UITableViewAccessoryCell(FICSAddAccountViewController.this);
				
				if (section == 0)
				{
				if (row == 0)
				{
					// Row 0 replaces usernameTextField with a new instance each time the row is
					// built, so handleAdd reads whichever field was created last.
					FICSAddAccountViewController.this.createUsernameTextField();
					cell.textLabel.setText(R.string.kLoc_Username);
					cell.setAccessoryView(FICSAddAccountViewController.this.usernameTextField);
				}
				if (row == 1)
				{
					// Row 1 does the same for passwordTextField.
					FICSAddAccountViewController.this.createPasswordTextField();
					cell.textLabel.setText(R.string.kLoc_Password);
					cell.setAccessoryView(FICSAddAccountViewController.this.passwordTextField);
				}
				}
				return cell;
		}// end of cellForRowAtIndexPath()
		});// end of UITableViewDataSource
		tableView.setDelegate(new UITableViewDelegate(){
		public void didSelectRowAtIndexPath(final UITableView uiTableView, final View selectedView, final NSIndexPath indexPath)
		{
				final int section = indexPath.section();
				final int row = indexPath.row();
		}
		});
	}
	private void handleCancel(){
	delegate.handleFICSAddAccountCancel(this);
	}
	private void handleAdd(){
	// Reads the text fields rather than the cached strings; after every edit the two hold the same
	// text.
	final FICSAccount newAccount = new FICSAccount();
	newAccount.username = usernameTextField.text();
	newAccount.password = passwordTextField.text();
	delegate.handleFICSAddAccountAdd(this,newAccount);
	}
	
	private void createUsernameTextField()

	{

		usernameTextField = new UITextField(this);

		// Seeds the new field from the cache, e.g. "abc" typed earlier reappears after the row is
		// rebuilt.
		usernameTextField.setText(username);

		usernameTextField.addTextChangedListener(new android.text.TextWatcher()

		{

			@Override

			public void beforeTextChanged(CharSequence s, int start, int count, int after)

			{

			}

			@Override

			public void onTextChanged(CharSequence s, int start, int before,

					int count)

			{

			}

			@Override

			public void afterTextChanged(Editable editable)

			{

				// afterTextChanged runs after every edit, so the cache always holds the field's
				// full current text.
				username = editable.toString();

			}

		});

	}

	private void createPasswordTextField()

	{

		passwordTextField = new UITextField(this);

		passwordTextField.setText(password);

		passwordTextField.addTextChangedListener(new android.text.TextWatcher()

		{

			@Override

			public void beforeTextChanged(CharSequence s, int start, int count, int after)

			{

			}

			@Override

			public void onTextChanged(CharSequence s, int start, int before,

					int count)

			{

			}

			@Override

			public void afterTextChanged(Editable editable)

			{

				// Keeps the password cache in step with the field in the same way.
				password = editable.toString();

			}

		});

	}

	@Override

	public boolean onCreateOptionsMenu(Menu menu)

	{

		MenuItem menuItem;

		// Both items are pinned to the action bar with their titles, and their references are kept
		// so onOptionsItemSelected can match them by identity.
		menuItem = menu.add(R.string.kLoc_APPLE_Cancel);

		menuItem_Cancel = menuItem;

		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menuItem = menu.add(R.string.kLoc_Add);

		menuItem_Add = menuItem;

		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);

	}

	@Override

	public boolean onOptionsItemSelected(MenuItem menuItem)

	{

		// Cancel and Add are reported as handled; any other item goes to the superclass.
		boolean consumed=true;

		if (menuItem == menuItem_Cancel)
		{
			handleCancel();

		}
		else if (menuItem == menuItem_Add)
		{
			handleAdd();

		}

		else
		{
			consumed = super.onOptionsItemSelected(menuItem);

		}

		return consumed;

	}
	// Back is ignored; the screen is left through Cancel or Add.
	@Override
	public void onBackPressed()
	{
	}

}
