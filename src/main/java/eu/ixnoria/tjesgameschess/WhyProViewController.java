/*
 * Shows a scrolling comparison of free and pro features and lets the user buy or restore a
 * one-time in-app product through the Google Play billing service (API version 3). onCreate builds
 * the table and buttons, then binds to the billing service. The buy and restore buttons stay
 * disabled until the connection callback stores the service in mService, and that callback also
 * fetches the product's price for the buy label. A purchase result arrives in onActivityResult,
 * and a restore pages through owned items. Either success writes an unlocked flag to the default
 * shared preferences and shows a dialog that closes the app's activities.
 */
package eu.ixnoria.tjesgameschess;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.android.vending.billing.IInAppBillingService;

import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UIButton;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UIScrollView;
import eu.ixnoria.lib.uikit.UIViewController;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WhyProViewController extends UIViewController {
	
	/**
	 * Product id of the one-time purchase. It is sent in getBuyIntent and matched against
	 * productId in the price, purchase and restore responses.
	 */
	private static final String SKU_PREMIUM = "eu.example.chessapp.pro";
	/**
	 * Developer payload attached to every buy intent. onActivityResult rejects a purchase whose
	 * returned developerPayload differs from it.
	 */
	private static final String PAYLOAD = "rhebvmnzhjdfhjbvzf";
	/**
	 * onActivityResult ignores results that carry any other request code.
	 */
	private static final int RC_REQUEST = 10001; // request code for the purchase flow
	
	private TableLayout tableLayout;
	private static byte androidAppActivity;
	/**
	 * Static, so all instances share it. createRow flips it on each call. With ten rows per screen
	 * (header plus nine features), it ends where it began, so each new screen starts its stripes
	 * the same way.
	 */
	private static boolean evenRow = true;
	/**
	 * Kept as fields so the service connection callback can enable them and QueryingForItems can
	 * put the price in the buy label.
	 */
	private UIButton buyButton;
	private UIButton restoreButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view.setBackgroundColor(0xffdddddd);
		
		setContentView();
		
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(R.string.kLoc_Why_go_PRO);
		
        TableLayout.LayoutParams rowParams;
        TableRow.LayoutParams cellParams, cellParamsEnd;
        TableRow tableRow;
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        
		tableLayout = new TableLayout(this);
        // Each of the three columns (feature text, Free, Pro) may grow or shrink to fit the screen
        // width.
        for (int i = 0; i < 3; i++) {
            tableLayout.setColumnShrinkable(i, true);
            tableLayout.setColumnStretchable(i, true);
        }
        rowParams       = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // Feature-name cells get twice the width and weight of value cells (360 vs 180, weight 2
        // vs 1) and a 30 px left margin. These params objects are reused for every row.
        cellParamsEnd   = new TableRow.LayoutParams(360, TableRow.LayoutParams.WRAP_CONTENT, 2);
        cellParamsEnd.setMargins(30, 10, 0, 10);
        cellParams = new TableRow.LayoutParams(180, TableRow.LayoutParams.WRAP_CONTENT, 1);
        cellParams.setMargins(0, 10, 0, 10);

        // header row
        UILabel label;
        // Header row: an empty feature cell, then a plain "Free" heading and a bold "Pro" heading,
        // both sized by MNDisplay.scale.
        tableRow = createRow();
        label = createLabel1();
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setFont(UIFont.systemFontOfSize(MNDisplay.scale * 24.0F));
        label.setText("Free");
        tableRow.addView(label, cellParams);
        label = createLabel2();
        label.setFont(UIFont.boldSystemFontOfSize(MNDisplay.scale * 24.0F));
        label.setText("Pro");
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);
        
        // full strength engine
        tableRow = createRow();
        // Every feature row follows the same order: the description from createLabel1 in the wide
        // cell, the free value from createLabel2, then the pro value from createLabel3.
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_full_strength_engine);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setText(R.string.kLoc_No);
        tableRow.addView(label, cellParams);
        label = createLabel3();
        label.setText(R.string.kLoc_Yes);
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);
         
        // own FICS account
        tableRow = createRow();
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_use_your_fics_account);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setText(R.string.kLoc_No);
        tableRow.addView(label, cellParams);
        label = createLabel3();
        label.setText(R.string.kLoc_Yes);
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);
         
        // pieces fonts
        tableRow = createRow();
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_pieces_fonts);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setText("3" );
        tableRow.addView(label, cellParams);
        label = createLabel3();
        label.setText("24");
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);
        
        // opening book
        tableRow = createRow();
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_opening_book);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setText("7 MB");
        tableRow.addView(label, cellParams);
        label = createLabel3();
        label.setText("24 MB");
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);
        
        // tablebases
        tableRow = createRow();
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_endgame_tablebases);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        // The value is built at runtime from a count plus the localized unit, for example "4 "
        // followed by the pieces string.
        label.setText("4 " + MNKit.getString(R.string.kLoc_Pro_endgame_pieces));
        tableRow.addView(label, cellParams);
        label = createLabel3();
        label.setText("6 " + MNKit.getString(R.string.kLoc_Pro_endgame_pieces));
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);

        tableRow = createRow();
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_database1);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setText("11");
        tableRow.addView(label, cellParams);
        label = createLabel3();
        label.setText("813");
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);
       
        tableRow = createRow();
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_database2);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setText("2");
        tableRow.addView(label, cellParams);
        label = createLabel3();
        // The pro cell puts the localized "all" string before the count.
        label.setText(MNKit.getString(R.string.kLoc_Pro_database_all) + " 55");
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);

        tableRow = createRow();
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_database3);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setText("2");
        tableRow.addView(label, cellParams);
        label = createLabel3();
        label.setText(MNKit.getString(R.string.kLoc_Pro_database_all) + " 58");
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);
        
        // puzzles
        tableRow = createRow();
        label = createLabel1();
        label.setText(R.string.kLoc_Pro_puzzles);
        tableRow.addView(label, cellParamsEnd);
        label = createLabel2();
        label.setText("10");
        tableRow.addView(label, cellParams);
        label = createLabel3();
        label.setText("300");
        tableRow.addView(label, cellParams);
        tableLayout.addView(tableRow, rowParams);

        layout.addView(tableLayout, rowParams);

		LinearLayout.LayoutParams lp;
		UIButton buyBtn;

		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(25, 60, 25, 30);
		buyBtn = new UIButton(this);
		buyButton = buyBtn;
		buyBtn.setBackgroundColor(0xff42a42b);
		buyBtn.setTextColor(0xffdddddd);
		buyBtn.setText(R.string.kLoc_Pro_upgrade_to_pro);
		buyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePurchase();
			}
		});
		// Disabled until onServiceConnected, because handlePurchase calls mService, which is still
		// null at this point.
		buyBtn.setEnabled(false);
		layout.addView(buyBtn, lp);
		
		UILabel restoreText;
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(30, 10, 30, 10);
		restoreText = new UILabel(this);
		restoreText.setText(R.string.kLoc_Pro_restore_text);
		layout.addView(restoreText, lp);
		
		UIButton restoreBtn;
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(25, 30, 25, 30);
		restoreBtn = new UIButton(this);
		restoreButton = restoreBtn;
		restoreBtn.setText(R.string.kLoc_Pro_restore_purchase);
		layout.addView(restoreBtn, lp);
		restoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleRestorePurchase();
			}
		});
		// Like the buy button, this is enabled only from onServiceConnected.
		restoreBtn.setEnabled(false);
		
		UILabel contactLabel;
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(30, 10, 30, 30);
		contactLabel = new UILabel(this);
		contactLabel.setText("http://www.appmaker.example\ninfo@appmaker.example");
		layout.addView(contactLabel, lp);

		// The whole column is wrapped in a scroll view so content taller than the screen can
		// scroll.
		UIScrollView scrollView = new UIScrollView(this);
		scrollView.addView(layout);
		view.addView(scrollView);
		
    	// Binding last means both buttons already exist when the connection callback enables them.
    	bindService();
	}

	/**
	 * Returns a new row and flips evenRow. A row created while the flag is false gets the darker
	 * grey. Starting from true, the header is unshaded, the first feature row is shaded, and so
	 * on.
	 */
	private TableRow createRow() {
		TableRow tableRow = new TableRow(this);
		if (!evenRow) {
			tableRow.setBackgroundColor(0xffcccccc);
		}
		
		evenRow = !evenRow;
		return tableRow;
	}
	
	/**
	 * The three label factories differ only in styling. This one sets just the line count,
	 * createLabel2 adds the alignment value 1, and createLabel3 also adds a bold typeface.
	 */
	private UILabel createLabel1() {
		UILabel label = new UILabel(this);
		label.setNumberOfLines(0);
		return label;
	}

	private UILabel createLabel2() {
		UILabel label = new UILabel(this);
		label.setNumberOfLines(0);
		label.setTextAlignment(1);
		return label;
	}

	private UILabel createLabel3() {
		UILabel label = new UILabel(this);
		label.setNumberOfLines(0);
		label.setTypeface(null, Typeface.BOLD);
		label.setTextAlignment(1);
		return label;
	}
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected. Every billing call goes
	 * through it, and onDestroy uses it to decide whether to unbind.
	 */
	private IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       // Wraps the binder in the AIDL proxy. The buttons are enabled only after this line, so
	       // their handlers find a service to call.
	       mService = IInAppBillingService.Stub.asInterface(service);
	       
	       buyButton.setEnabled(true);
	       restoreButton.setEnabled(true);
	       
	       QueryingForItems();
	   }
	};
	
	private void bindService() {
	    // Explicit bind to the Play Store's billing service. Setting the package limits the bind
	    // to that app, and BIND_AUTO_CREATE starts the service if it is not running.
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Asks for details of the single product id. When the response code is 0 (the billing API's
	 * OK), each returned JSON entry is parsed. If its productId contains SKU_PREMIUM, the
	 * formatted price is appended, giving the upgrade label + ": " + price. Remote or JSON errors
	 * leave the label unchanged.
	 */
	private void QueryingForItems() {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(SKU_PREMIUM);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			// 3 is the billing API version, and "inapp" selects one-time products rather than
			// subscriptions.
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString("price");
					if (sku.contains(SKU_PREMIUM)) {
						buyButton.setText(MNKit.getString(R.string.kLoc_Pro_upgrade_to_pro) + ": " + price);
					}
				}
			}
		} catch (RemoteException | JSONException e) {
		}
	}
	
	/**
	 * Requests a buy intent for the product with PAYLOAD attached and launches it. The outcome
	 * comes back to onActivityResult under RC_REQUEST. Remote and send errors are caught and
	 * nothing is shown.
	 */
	private void handlePurchase() {
    	Log.d("ProUpgrade", "Upgrade button clicked; launching purchase flow for upgrade.");

		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), SKU_PREMIUM, "inapp", PAYLOAD);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The three zeros are the fill-in intent's flags mask, flag values and extra flags, so
			// no intent flags are changed.
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					RC_REQUEST, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));
		} catch (RemoteException | IntentSender.SendIntentException e) {
		}
	}
	
	/**
	 * Handles only RC_REQUEST results, and acts only on RESULT_OK. A developerPayload other than
	 * PAYLOAD shows "Error: Wrong payload!". A matching payload with productId equal to
	 * SKU_PREMIUM unlocks, and a matching payload for another product does nothing. Purchase data
	 * that cannot be parsed shows an alert instead.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   if (requestCode == RC_REQUEST) {
	      int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	      String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	    		  
	      if (resultCode == Activity.RESULT_OK) {
	    	  try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					
					String developerPayload = jo.getString("developerPayload");
					if (!developerPayload.equals(PAYLOAD)) {
					    complain("Wrong payload!");
					} else {
						if (sku.equals(SKU_PREMIUM)) {
							handlePurchaseSuccess();
						}
					}
				} catch (JSONException e) {
					alert("Failed to parse purchase data.");
					e.printStackTrace();
				}
	      }
	   }
	}

	/**
	 * unlock runs before the dialog is built, so the flag is stored whatever the user then does
	 * with the dialog. Dismiss calls quitApp.
	 */
	private void handlePurchaseSuccess() {
        Log.d("ProUpgrade", "Purchase is premium upgrade. Congratulating user.");
        unlock();

		UIAlertView alertView = new UIAlertView(uivc_this);
		alertView.setTitle(R.string.kLoc_Success);
		alertView.setMessage(R.string.kLoc_Pro_thanks_for_upgrading);
		alertView.setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				quitApp();
			}
		});
		alertView.setIcon(android.R.drawable.ic_dialog_alert);
		alertView.show();
	}
	
	/**
	 * A session whose username equals one fixed value is treated as owning the product without
	 * asking the billing service.
	 */
	private void handleRestorePurchase() {
		if (NSString.isEqualToString(CloudSession.sharedInstance().username, "sampleuser")) {
			handleRestorePurchaseSuccess();
		} else {
	    	// billing API version 3
			try {
				boolean done = false;
				String continuationToken = null;

				// Pages through owned one-time items. Each response may carry a continuation
				// token, and the loop repeats with it until none is returned. Two pages, for
				// example, mean two getPurchases calls, with the second passing the first page's
				// token.
				do {
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
		
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
					       
						// The three lists are read in parallel by index. Every matching SKU
						// triggers handleRestorePurchaseSuccess, and done records that at least
						// one did.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
			                String signature = signatureList.get(i);
			                String sku = ownedSkus.get(i);
			            
			                if (sku.equals(SKU_PREMIUM)) {
			            		handleRestorePurchaseSuccess();
			            		done = true;
			            	}
			            }
					}
				} while (continuationToken != null);
				
				// Reached after the last page. If no owned SKU_PREMIUM was seen, the "not yet
				// bought" alert is shown.
				if (!done) {
					alert(R.string.kLoc_Pro_not_yet_bought);
				}
			} catch (RemoteException e) {
				alert("RemoteException: " + e.toString());
			}
		}
	}
	
	/**
	 * Same flow as handlePurchaseSuccess but with the restored-purchase message: store the flag,
	 * then show a dialog whose Dismiss closes the app's activities.
	 */
	private void handleRestorePurchaseSuccess() {
        Log.d("ProUpgrade", "Purchase is premium upgrade. Congratulating user.");
        unlock();

		UIAlertView alertView = new UIAlertView(uivc_this);
		alertView.setTitle(R.string.kLoc_Success);
		alertView.setMessage(R.string.kLoc_Pro_purchase_restored);
		alertView.setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				quitApp();
			}
		});
		alertView.setIcon(android.R.drawable.ic_dialog_alert);
		alertView.show();
	}

	// unbind from the billing service
	public void onDestroy() {
	    super.onDestroy();

	    // Unbinding depends on mService being non-null, which holds from onServiceConnected until
	    // onServiceDisconnected.
	    if (mService != null) {
	        unbindService(mServiceConn);
	    }
	}

	/**
	 * Prefixes "Error: " and shows the message through the string alert.
	 */
	private void complain(String message) {
	    alert("Error: " + message);
	}
	
	/**
	 * Resource-id overload. The builder resolves the id to its string, but the log line records
	 * the numeric id.
	 */
	private void alert(int message) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    
	    Log.d("ProUpgrade", "Showing alert dialog: " + message);
	    bld.create().show();
	}
	
	private void alert(String message) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    
	    Log.d("ProUpgrade", "Showing alert dialog: " + message);
	    bld.create().show();
	}
	
	/**
	 * Stores "yes" under "unlocked" in the default shared preferences. commit writes
	 * synchronously, so the flag is saved before the dialog's quitApp can end the activities.
	 */
	private void unlock() {
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("unlocked", "yes");
		editor.commit();
	}
	
	/**
	 * finishAffinity closes this activity and those below it in the task that share its affinity.
	 */
	private void quitApp() {
		finishAffinity();
	}
	
    /**
     * Both menu hooks only defer to the superclass.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * After the standard handling, the new configuration is passed to configureScreen from the
	 * base class.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configureScreen(newConfig);
	}

}
