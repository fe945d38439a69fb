/*
 * Builds and runs the main menu of a chess app. onCreate sets up native game state through JNI,
 * loads settings and saved state, copies an opening book from assets to internal storage and loads
 * it, then adds an intro view, an inactive board view, a title image, a version label and the menu
 * buttons to one container. configureScreen positions these views for phone or tablet in portrait
 * or landscape, both at creation and on each configuration change. Each menu handler writes shared
 * static state (Global, GameController, JNI player type and clock) before pushing another
 * controller by Intent, often with an integer "kind" extra. Settings and state are saved on pause,
 * stop and destroy.
 */
package eu.ixnoria.tjesgames;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.CheckBox;

import eu.ixnoria.android.CustomExceptionHandler;
import eu.ixnoria.aws.AwsPushNotificationService;
import eu.ixnoria.cloud.CloudGamesViewController;
import eu.ixnoria.cloud.CloudLoginViewController;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.cloud.TGWS;
import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.coregraphics.CGRect;
import eu.ixnoria.lib.coregraphics.CGSize;
import eu.ixnoria.lib.foundation.NSError;
import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSFileManager;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNJSON;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.lib.mnkit.MNToast;
import eu.ixnoria.lib.mnkit.MNToggleButton;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UIButton;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.FIDEViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.WhyProViewController;
import eu.ixnoria.tjesgameschess.fics.FICSAccountsViewController;
import eu.ixnoria.tjesgameschess.fics.FICSLogin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainViewController extends UIViewController
{
	/**
	 * Set to the activity in onCreate; the profile callback's Runnable uses it as the Intent
	 * context.
	 */
	public static MainViewController instance;
	/**
	 * Gate for the multiplayer button: true after onCreate, cleared by handleCloudPlay while a
	 * login or profile request is pending, and set true again once that request ends.
	 */
	public static boolean multiEnabled;
	/**
	 * Set in onCreate from whether the accessibility manager reports itself enabled.
	 */
	private boolean useTalkBack;
	/**
	 * Menu buttons in display order; configureScreen places them by index, so the order of
	 * addObject calls decides each button's cell in the grid.
	 */
	private NSMutableArray<UIButton> buttons;
	/**
	 * On means two human players and off means human against the engine; viewDidAppear sets it
	 * from GameController.players.
	 */
	private MNToggleButton userButton;
	/**
	 * Mirrors the native clock flag: pressing it writes to JNI.useClockSet, and viewDidAppear
	 * reads the flag back from JNI.useClockGet.
	 */
	private MNToggleButton clockButton;
	/**
	 * Read only when a game starts: on sends board kind 7 and off sends kind 6.
	 */
	private MNToggleButton trophyButton;
	private UIImageView titleView;
	private IntroView introView;
	private PlayBoardView boardView;
	private UILabel versionLabel;
	private UIFont versionFont;
	private String versionText;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set, which happens further
		// down in setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Stored before anything else so later static users of instance see this activity.
		instance = this;
		multiEnabled = true;
		
		// Runtime permission requests exist only from API 23; the request is asynchronous, so
		// onCreate goes on without waiting for the user's answer.
		if (Build.VERSION.SDK_INT >= 23)
		{
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{permission},0);
			}
		}

		MNKit.setActivity(this);
		AwsPushNotificationService.context = this;
		
		// Builds the data directory path under external storage; mkdirs returns false when the
		// directory already exists, and the result is not checked.
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.toString() + File.separator + Global.dataDir());
		file.mkdirs();
	    
		// The native calls run in order: init, create the game and pointer objects, set the
		// starting position on that game, then copy its position data into
		// GameController.p_posdata.
		JNI.init();
		JNI.ourGameNew();
		JNI.ourPtrNew();
		
		JNI.setupInitialPositionForGame(JNI.ourGame());
		JNI.posdataCopy(GameController.p_posdata);
		
		// Pro status is decided here, before it chooses the opening book, the version text and
		// whether the extra Why-go-PRO button is added.
		Pro.setIsUnlocked(this);
				
		// Defaults are applied first, then stored settings and saved state are loaded on top of
		// them.
		Settings.defaultSettings();
		Settings.loadSettings(this);
		Settings.loadState(this);
		
		String bookName;
		// Both branches assign a file name, so the block below runs in every case.
		if (Pro.isUnlocked()) {
			bookName = "bookpro.htb";
		}
		else {
			bookName = "bookfree.htb";
		}
		if (bookName != null)
		{
			MNPath srcPath = MNPath.assetsPath(bookName);
			MNPath dstPath = MNPath.internalPath(bookName);
			NSError errorHandler = null;
			// The book is copied from assets into internal storage and then loaded from the files
			// directory path. The error argument is null here, so a failed copy is not reported at
			// this point.
			NSFileManager.defaultManager().copyItemAtPath_toPath_error(srcPath,dstPath,errorHandler);
			File dir = getFilesDir();
			String dirName = dir.toString();
			JNI.loadBookVirtually(NSString.stringByAppendingPathComponent(dirName,bookName));			
		}

		setContentView();
		// All menu views go into view1. The order of addSubview calls sets the drawing order, so
		// each later view is drawn over the earlier ones.
		UIView view1 = new UIView(this);
		view.addView(view1);
		{
			introView = new IntroView(this);
			view1.addSubview(introView);
        }		
		{
			boardView = new PlayBoardView(this, 0);
			// Inactive: the board serves only as a display behind the menu, and viewDidAppear
			// refreshes it.
			boardView.active = false;
			view1.addSubview(boardView);
		}
		{
			String lang = MNKit.getString(R.string.kLoc_lang);
			int title_res = 0;
			// For a language other than en or nl, title_res stays 0, and titleFactor then returns
			// 1 for that language.
			if (NSString.isEqualToString(lang,"en")) {
				title_res = R.drawable.title_en;
			}
			else 
			if (NSString.isEqualToString(lang,"nl")) {
				title_res = R.drawable.title_nl;
			}
			titleView = new UIImageView(this,title_res);
			view1.addSubview(titleView);
		}		
		// The version name comes from the package manager; the lookup uses this app's own package
		// name.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {}
				
		String custom = Pro.isUnlocked() ? "pro" : "free";
		// Padded with two spaces on each side, e.g. version name X on a free install gives "  vX
		// free  ".
		versionText = "  v"+pInfo.versionName+" "+custom+"  ";
		// Both branches use a font size of 10 scaled by the display scale.
		if (MNDisplay.isPhone()) {
			versionFont = UIFont.systemFontOfSize(10 * MNDisplay.scale);
		}
		else {
			versionFont = UIFont.systemFontOfSize(10 * MNDisplay.scale);
		}
		versionLabel = new UILabel(this);
		{
			UILabel showLabel = versionLabel;
			showLabel.setFont(versionFont);
			showLabel.setText(versionText);
			view1.addSubview(showLabel);
        }		
		int bigLength = (int)(200 * MNDisplay.scale);
		int smallLength = (int)(40 * MNDisplay.scale);
		{
			new UIImageView(this,R.drawable.glyphish_111_user_gray);
			{
				// Anonymous subclass that applies the toggle at once: on selects human against
				// human (players 2), off selects human against engine (players 1). It returns
				// early while the field is still unassigned.
				userButton = new MNToggleButton(this,R.drawable.glyphish_111_user_gray) {
					public void handlePressed() {
						if (userButton == null) return;
						if (userButton.isOn()) {
							Global.engine = false;
							GameController.players = 2;
							JNI.setPlayerTypeHumanHuman();
						}
						else {
							Global.engine = true;
							GameController.players = 1;
							JNI.setPlayerTypeHumanComputer();
						}
					}
				};
			}		
			{
				// Writes the toggle state straight to the native clock flag on each press.
				clockButton = new MNToggleButton(this,R.drawable.glyphish_11_clock_gray) {
					public void handlePressed() {
						if (clockButton == null) return;
						JNI.useClockSet(clockButton.isOn());						
					}
				};
			}		
		}
		{
			trophyButton = new MNToggleButton(this,R.drawable.glyphish_85_trophy_gray);
		}
		// Fifteen buttons are always added, plus a sixteenth when Pro is locked. The count sets
		// the number of grid rows in configureScreen.
		buttons = new NSMutableArray<UIButton>();
		{
			UIButton b = createButton(getString(R.string.kLoc_Machine),new View.OnClickListener() {
				public void onClick(View arg0) {
					handlePlay1();
				}
			});
			buttons.addObject(b);			
		}
		{
			UIButton b = createButton(getString(R.string.kLoc_Human),new View.OnClickListener() {
				public void onClick(View arg0) {
					handlePlay2();
				}
			});
			buttons.addObject(b);			
		}
		{
			UIButton b = createButton(getString(R.string.kLoc_Multi),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleCloudPlay();
				}
			});
			buttons.addObject(b);			
		}
		{
			UIButton b = createButton(getString(R.string.kLoc_FICS),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleFICS();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Setup),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleSetup();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Analyze),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleAnalyze();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Annotate),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleAnnotate();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Databases),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleDatabases();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Openings),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleOpenings();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Endgames),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleEndgames();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Puzzles),new View.OnClickListener() {
				public void onClick(View arg0) {
					handlePuzzles();
				}
			});
			buttons.addObject(b);			
		}

		{
			// The FIDE button uses a fixed label rather than a localized string.
			UIButton b = createButton("FIDE",new View.OnClickListener() {
				public void onClick(View arg0) {
					handleFIDE();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Videos),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleVideos();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_APPLE_Settings),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleSettings();
				}
			});
			buttons.addObject(b);			
		}

		{
			UIButton b = createButton(getString(R.string.kLoc_Help),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleHelp();
				}
			});
			buttons.addObject(b);			
		}

		// Appended last, so it takes the final grid cell.
		if (!Pro.isUnlocked()) {
			UIButton b = createButton(getString(R.string.kLoc_Why_go_PRO),new View.OnClickListener() {
				public void onClick(View arg0) {
					handleWhyPro();
				}
			});
			buttons.addObject(b);			
		}
		
		for (int i=0; i < buttons.count(); i++) {
			Button b = buttons.objectAtIndex(i);
			view1.addSubview(b);
		}
		// Only isEnabled is stored; the touch-exploration state is read into a local variable.
		AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		boolean isEnabled = am.isEnabled();
		boolean touchExplorationEnabled = am.isTouchExplorationEnabled();
		useTalkBack = isEnabled;
		
		// Lays out the screen for the current configuration; later changes arrive through
		// onConfigurationChanged.
		Configuration configuration = getResources().getConfiguration();
		configureScreen(configuration);

		new Thread() {
			public void run() {
			}
		}.start();
		
	}
	@Override 
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		configureScreen(configuration);
	}
	/**
	 * Installs a CustomExceptionHandler as the default uncaught-exception handler, unless one is
	 * already installed, so repeated calls install it only once. It gets a "crashes" directory on
	 * external storage and a report upload endpoint. It then gives the new-features dialog its
	 * chance to show.
	 */
	private void tryAddExceptionHandler()
	{
		boolean doCheck = true;
		{
			Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
			if (ueh instanceof CustomExceptionHandler) {
				doCheck = false;
			}
		}
		if (doCheck)
		{
			Log.v(Settings.TAG,"start exception handler");
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, 
			Environment.getExternalStorageDirectory().getPath() + "/" + "crashes","https://www.reports.example/crashes/upload.php"));
		}
		tryShowNewFeatures();
	}
	/**
	 * Shows the dialog at most once while Global.doShowNewFeatures stays false, because the flag
	 * is cleared after showing.
	 */
	private void tryShowNewFeatures() {
		if (Global.doShowNewFeatures)
		{
			showNewFeatures();
			Global.doShowNewFeatures = false;				
		}
	}

	/**
	 * Title is the localized "New in version" text plus the version name and a colon. The message
	 * is read from the file "version.<lang>.txt", where lang comes from kLoc_lang_help. The
	 * positive button's listener is empty, so pressing it just dismisses the dialog.
	 */
	private void showNewFeatures() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {}
		String softwareVersion = pInfo.versionName;
		String title = MNKit.getString(R.string.kLoc_New_in_version)+" "+softwareVersion+":";
		String lang = MNKit.getString(R.string.kLoc_lang_help);
		String name = "version."+lang+".txt";
		String message = NSFileHandle.readAsString(this,name);
		
		UIAlertView alertView = new UIAlertView(this);
		alertView.setTitle(title);
		alertView.setMessage(message);
        alertView.setPositiveButton(
        		NSString.exclamationString(MNKit.getString(R.string.kLoc_Nice)),
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				}
        );
        alertView.setIcon(android.R.drawable.ic_dialog_alert);
        alertView.show();        		
        
	}

	/**
	 * Starts a casual game whose player type follows the toggle. All shared state and the clock
	 * flag are set before the Intent is pushed, and the kind is 7 with the trophy toggle on, else
	 * 6.
	 */
	private void handlePlay()
	{
		if (userButton.isOn()) {
			Global.engine = false;
			GameController.players = 2;
			JNI.setPlayerTypeHumanHuman();
		}
		else {
			Global.engine = true;
			GameController.players = 1;
			JNI.setPlayerTypeHumanComputer();
		}
		Global.mode = Global.MODE_CASUAL;			
		JNI.useClockSet(clockButton.isOn());
		Intent intent = new Intent(this,BoardViewController.class);
		intent.putExtra("kind", trophyButton.isOn() ? 7 : 6);
		pushIntent(intent);
	}
	
	/**
	 * Machine button: always human against engine (players 1), with clock and kind taken from the
	 * toggles.
	 */
	private void handlePlay1()
	{
		Global.engine = true;
		GameController.players = 1;
		JNI.setPlayerTypeHumanComputer();
		Global.mode = Global.MODE_CASUAL;			
		JNI.useClockSet(clockButton.isOn());
		Intent intent = new Intent(this,BoardViewController.class);
		intent.putExtra("kind", trophyButton.isOn() ? 7 : 6);
		pushIntent(intent);
	}

	/**
	 * Human button: always human against human (players 2), with clock and kind taken from the
	 * toggles.
	 */
	private void handlePlay2()
	{
		Global.engine = false;
		GameController.players = 2;
		JNI.setPlayerTypeHumanHuman();
		Global.mode = Global.MODE_CASUAL;			
		JNI.useClockSet(clockButton.isOn());
		Intent intent = new Intent(this,BoardViewController.class);
		intent.putExtra("kind", trophyButton.isOn() ? 7 : 6);
		pushIntent(intent);
	}

	/**
	 * Opens login as a modal and re-enables the multiplayer button at once, so the gate does not
	 * stay closed once the login screen returns.
	 */
	private void doLogin()
	{
		Intent intent = new Intent(this,CloudLoginViewController.class);
		pushModalIntent(intent);
		multiEnabled = true;
	}
	/**
	 * multiEnabled blocks repeated taps while a login or profile request is pending. It is cleared
	 * here and set back to true by doLogin and when the profile request is answered or fails.
	 */
	private void handleCloudPlay() {
		// An empty stored username means there is no account, so the user is sent to log in.
		// Otherwise the session username is set first, because getProfile reads it from there.
		if (multiEnabled)
		{
			multiEnabled = false;
			if (NSString.isEqualToString(Settings.app42username,""))
			{
				doLogin();
			}
			else
			{
				CloudSession.sharedInstance().username = Settings.app42username;
				getProfile();
			}
		}
	}
	/**
	 * Created during activity construction, so it is bound to the main thread's looper; getProfile
	 * posts through it to open the games screen.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Shows a connecting toast, then sends the action "get_profile&spel=1&username=..." with the
	 * username URL-encoded (e.g. "a b" becomes "a%20b"). The response is handled in the callback
	 * below.
	 */
	private void getProfile()
	{
		String message = MNKit.getString(R.string.kLoc_Connecting);
		int duration = 2;
		MNToast toast = new MNToast(this,message,duration);
		setToast(toast);		
		String username = CloudSession.sharedInstance().username;
		String id = "1";
		TGWS tgws = TGWS.sharedInstance();
		String format = "get_profile&spel="+id+"&username="+Uri.encode(username);
		String s = tgws.urlWithAction(format);
		tgws.doit(uivc_this,s,new TGWS.Callback() {
			@Override
			public void onResult(boolean ok, String result) 
			{
				// The connecting toast is cleared whatever the outcome.
				clearToast();
				if (ok)
				{
					// The gate reopens as soon as any answer arrives; if the JSON cannot be
					// parsed, nothing more happens.
					multiEnabled = true;
					int retval = -1;
					JSONArray jsonArray = MNJSON.arrayFromString(result);
					if (jsonArray != null)
					{
						JSONObject obj = MNJSON.objectAtIndex(jsonArray, 0);
						// retval comes from the first array element. -4 and -3 do nothing, 4 sends
						// the user to log in, 0 opens the games screen, and any other value is
						// ignored.
						retval = MNJSON.intForKey(obj,"retval");
						switch (retval)
						{
						case -4:
						case -3:
							break;
						case 4:
							{
								doLogin();
							}
							break;
						case 0:
							{
								// On success the second array element holds the profile, which is
								// stored in the session before the games screen opens.
								JSONObject json_profiledict = MNJSON.objectAtIndex(jsonArray,1);
								CloudSession.sharedInstance().setProfileDict(json_profiledict);
								
								Runnable r = new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(instance,CloudGamesViewController.class);
										pushIntent(intent);
									}
								};
								// The push is posted to the main-thread handler rather than done
								// inside the callback.
								mHandler.post(r);
							}
							break;
						}
					}
				}
				else
				{
					// The request failed: show a no-internet toast and reopen the gate so the user
					// can try again.
					String message = MNKit.getString(R.string.kLoc_No_internet);
					int duration = 0;
					MNToast toast = new MNToast(uivc_this,message,duration);
					toast.show();
					multiEnabled = true;
				}
			}
		});
	}

	private void handleFICS() {
		// With auto-login on, the login starts at once; otherwise the accounts list opens.
		if (Settings.fics_auto_login) {
			FICSLogin login = new FICSLogin(this);
			login.login();
		}
		else {
			Intent intent = new Intent(this,FICSAccountsViewController.class);
			pushIntent(intent);
		}
	}

	private void handleSetup()
	{
		Intent intent = new Intent(this,SetupViewController.class);
		// Board setup opens modally, unlike most other entries, which are pushed.
		pushModalIntent(intent);
	}

	private void handleAnalyze()
	{
		Intent intent = new Intent(this,BoardViewController.class);
		// Kind 11 opens the board in analysis mode.
		intent.putExtra("kind", 11);
		pushIntent(intent);
	}

	private void handleAnnotate()
	{
		Intent intent = new Intent(this,NotationViewController.class);
		pushIntent(intent);
	}

	private void handleDatabases()
	{
		// The static fields are reset so the databases screen opens non-modal and without a games
		// delegate left from another caller.
		DatabasesViewController.static_gamesDelegate = null;
		DatabasesViewController.static_isModal = false;
		Intent intent = new Intent(this,DatabasesViewController.class);
		pushIntent(intent);
	}

	private void handleOpenings()
	{
		Intent intent = new Intent(this,BoardViewController.class);
		// Kind 13 opens the board for openings.
		intent.putExtra("kind", 13);
		pushIntent(intent);
	}

	private void handleEndgames()
	{
		Intent intent = new Intent(this,BoardViewController.class);
		// Kind 14 opens the board for endgames.
		intent.putExtra("kind", 14);
		pushIntent(intent);
	}

	private void handlePuzzles()
	{
		Intent intent = new Intent(this,PuzzlesViewController.class);
		pushIntent(intent);
	}

	private void handleFIDE()
	{
		Intent intent = new Intent(this,FIDEViewController.class);
		pushIntent(intent);
	}

	private void handleVideos()
	{
		Intent intent = new Intent(this,VideoCategoriesViewController.class);
		pushIntent(intent);
	}

	private void handleSettings()
	{
		Intent intent = new Intent(this,SettingsViewController.class);
		pushIntent(intent);
	}

	private void handleHelp()
	{
		Intent intent = new Intent(this,ManualIndexViewController.class);
		pushIntent(intent);
	}

	/**
	 * Engine against engine with the clock off, opened as board kind 17.
	 */
	private void handleDemo() {
		Global.engine = true;
		GameController.players = 0; // computer versus computer
		JNI.setPlayerTypeComputerComputer();
		Global.mode = Global.MODE_CASUAL;			
		JNI.useClockSet(false);
		Intent intent = new Intent(this,BoardViewController.class);
		intent.putExtra("kind", 17);
		pushIntent(intent);
	}

	private void handleWhyPro() {
		Intent intent = new Intent(this,WhyProViewController.class);
		pushIntent(intent);
	}

	/**
	 * Centers a row of images horizontally at the vertical middle of v, spaced 30 scaled units
	 * apart, each image 24 by 21 scaled. The first center is mid minus (n-1)*w/2: for three
	 * images, width 300 and scale 1, the centers are 120, 150 and 180.
	 */
	private void addImages_toView(int[] images, UIView v) {
		float x = v.frame.size().x / 2;
		float y = v.frame.size().y / 2;
		float w = 30 * MNDisplay.scale;
		int imagesLength = images.length;
		x -= (imagesLength-1) * w / 2;
		for (int i=0; i < imagesLength; i++) {
			int res = images[i];
			UIImageView vv = new UIImageView(this);
			vv.setImageResource(res);
			UIView.setSize(vv, CGSize.Make(24 * MNDisplay.scale,21 * MNDisplay.scale));
			UIView.setCenter(vv, CGPoint.Make(x,y));
			v.addSubview(vv);
			x += w;
		}
	}

	/**
	 * Same centering as addImages_toView, but with existing image views and a spacing of 40 scaled
	 * units.
	 */
	private void addImageViews_toView(UIImageView[] imageViews, UIView v) {
		float x = v.frame.size().x / 2;
		float y = v.frame.size().y / 2;
		float w = 40 * MNDisplay.scale;
		int imageViewsLength = imageViews.length;
		x -= (imageViewsLength-1) * w / 2;
		for (int i=0; i < imageViewsLength; i++) {
			UIImageView vv = imageViews[i];
			UIView.setSize(vv, CGSize.Make(24 * MNDisplay.scale,21 * MNDisplay.scale));
			UIView.setCenter(vv, CGPoint.Make(x,y));
			v.addSubview(vv);
			x += w;
		}
	}

	private UIButton createButton(String title, View.OnClickListener listener)
	{
			int length = MNDisplay.getMinSize();
			UIButton b = new UIButton(this);
			b.setBackground(new ColorDrawable(Color.TRANSPARENT));
			b.setTypeface(Typeface.DEFAULT_BOLD);
			{
				// length / 15 is integer division before the result becomes a float: a minimum
				// side of 1000 px gives 66 px, not 66.67.
				float font_size = length / 15;
				b.setTextSize(TypedValue.COMPLEX_UNIT_PX,font_size);
			}
			b.setText(title);
			b.setOnClickListener(listener);
			return b;
	}
	/**
	 * Returns the title image's height-to-width ratio: 253/1024, about 0.247, for en; 315/1280,
	 * about 0.246, for nl; and 1 for any other language. For en at width 1080, the height is
	 * (int)(1080*0.24707) = 266.
	 */
	private float titleFactor() {
		float result = 1;
		String lang = MNKit.getString(R.string.kLoc_lang);
		if (NSString.isEqualToString(lang,"en")) {
			result = 253 / (float)1024;
		}
		else if (NSString.isEqualToString(lang,"nl")) {
			result = 315 / (float)(1280 * 1);
		}
		return result;
	}
	@Override
	public void configureScreen(Configuration configuration)
	{
		// Covers four cases: phone or tablet, each in portrait or landscape. Phone and tablet
		// differ only in the board resize call. For any other orientation value, only introView is
		// reconfigured.
		super.configureScreen(configuration);
		int objectWidth = MNDisplay.getWidth();
		int objectHeight = MNDisplay.getHeight();
		introView.configure();
		if (MNDisplay.isPhone())
		{
			switch (configuration.orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT: // portrait
				{
					// The board is anchored at the bottom center. The title spans the full width
					// at the top, and y moves below it so the button area starts under the title.
					boardView.resizeToFullPortraitPhone();
					UIView.setCenter(boardView, objectWidth / 2,objectHeight - boardView.height() / 2);

					int x = 0;
					int y = 0;
					int width = objectWidth;
					int height = (int)(width * titleFactor());
					UIView.setFrame(titleView,CGRect.Make(x,y,width,height));
					titleView.setRotation(0);
					y += height;
					{
						UILabel showLabel = versionLabel;
						showLabel.setGravity(Gravity.RIGHT);
						showLabel.setTextColor(Skins.darkColor());
						CGSize size = NSString.sizeWithFont(this,versionText,versionFont);
						float labelWidth = 2 * size.width();
						// The label is twice the measured text width and height, pinned to the
						// top-right corner and right-aligned.
						UIView.setFrame(showLabel,CGRect.Make(objectWidth - labelWidth,0,labelWidth,2 * size.height()));
					}
					{
						int step = objectWidth / 8;
						float h = objectHeight - height;
						int hh = (int)(h / step);
						{
							int screenColumns;
							int view_xpos = 0;
							int view_ypos = y;
							int view_width = objectWidth - view_xpos;
							int view_height = objectHeight - view_ypos;
							// Picks columns from the shape of the area. With 1080x1920 and an en
							// title 266 high, the area is 1080x1654. 1654 is not above 2160 but is
							// above 1620, which gives 2 columns. Sixteen buttons then give 8 rows,
							// and each cell is 540 by 206 (1654/8 rounded down).
							if (view_height > view_width * 2)
							{
								screenColumns = 1;
							}
							else if (view_height > view_width * 1.5)
							{
								screenColumns = 2;
							}
							else if (view_width > view_height * 1.5)
							{
								screenColumns = 3;
							}
							else
							{
								screenColumns = 2;
							}

							// buttons fill the columns top to bottom
							int eRows = (int)Math.ceil(1 * buttons.count() / (double)screenColumns);
							int grid_width = view_width / screenColumns;
							int grid_height = view_height / eRows;
							
							int _view_xpos = view_xpos;
							int _view_ypos = view_ypos;
							int column_index = 0;
							for (int i=0; i < buttons.count(); i++)
							{
								// Starts a new column each time i reaches a multiple of eRows.
								// With 8 rows, buttons 0 to 7 fill the left column and 8 to 15 the
								// right.
								if (i > 0 && i % eRows == 0) {
									_view_xpos += grid_width;
									_view_ypos = view_ypos;
									++column_index;
								}
									
								Button label = buttons.objectAtIndex(i);
								UIView.setFrame(label, CGRect.Make(_view_xpos,_view_ypos,grid_width,grid_height));
								
								_view_ypos += grid_height;
							}
						}
					}
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE: // landscape
				{
					// The board sits flush against the right edge, centered vertically.
					boardView.resizeToFullLandscapePhone();
					UIView.setCenter(boardView,objectWidth - boardView.width() / 2,objectHeight / 2);

					int width = objectHeight;
					int height = (int)(width * titleFactor());
					// The title is laid out at full screen height and then rotated -90 degrees
					// about its center. With 1920x1080 and an en title, the frame is at
					// x=(266-1080)/2=-407 and y=407, which after rotation is a vertical strip 266
					// wide at the left edge.
					int x = (height - width) / 2;
					int y = (objectHeight - height) / 2;
					UIView.setFrame(titleView,CGRect.Make(x,y,width,height));
					titleView.setRotation(-90);
					{
						UILabel showLabel = versionLabel;
						showLabel.setGravity(Gravity.LEFT);
						showLabel.setTextColor(Skins.darkColor());
						CGSize size = NSString.sizeWithFont(this,versionText,versionFont);
						float labelWidth = 2 * size.width();
						// The label goes in the top-left corner, left-aligned, in landscape.
						UIView.setFrame(showLabel,CGRect.Make(0,0,labelWidth,2 * size.height()));
					}
					{
						int step = objectHeight / 8;
						float h = objectHeight - height;
						int hh = (int)(h / step);
						{
							int columnCount;
							// Buttons start right of the rotated title strip. At 1920x1080 the
							// area is 1654x1080, and 1654 > 1.5*1080 gives 3 columns. Sixteen
							// buttons give ceil(16/3)=6 rows, each cell 551 by 180, with the last
							// column holding buttons 12 to 15.
							int view_xpos = height;
							int view_ypos = 0;
							int view_width = objectWidth - view_xpos;
							int view_height = objectHeight - view_ypos;
							if (view_height > view_width * 2)
							{
								columnCount = 1;
							}
							else if (view_height > view_width * 1.5)
							{
								columnCount = 2;
							}
							else if (view_width > view_height * 1.5)
							{
								columnCount = 3;
							}
							else
							{
								columnCount = 2;
							}

							int eRows = (int)Math.ceil(1 * buttons.count() / (double)columnCount);
							int grid_width = view_width / columnCount;
							int grid_height = view_height / eRows;
							
							int _view_xpos = view_xpos;
							int _view_ypos = view_ypos;
							int column_index = 0;
							for (int i=0; i < buttons.count(); i++)
							{
								if (i > 0 && i % eRows == 0) {
									_view_xpos += grid_width;
									_view_ypos = view_ypos;
									++column_index;
								}
									
								Button label = buttons.objectAtIndex(i);
								UIView.setFrame(label, CGRect.Make(_view_xpos,_view_ypos,grid_width,grid_height));
								_view_ypos += grid_height;
							}
						}
					}
				}
				break;
				}
		}
		else
		{
			switch (configuration.orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT: // portrait
				{
					// Tablet portrait follows the phone portrait layout and differs only in this
					// resize call.
					boardView.resizeToFullPortraitTablet();
					UIView.setCenter(boardView, objectWidth / 2,objectHeight - boardView.height() / 2);

					int x = 0;
					int y = 0;
					int width = objectWidth;
					int height = (int)(width * titleFactor());
					UIView.setFrame(titleView,CGRect.Make(x,y,width,height));
					titleView.setRotation(0);
					y += height;
					{
						UILabel showLabel = versionLabel;
						showLabel.setGravity(Gravity.RIGHT);
						showLabel.setTextColor(Skins.darkColor());
						CGSize size = NSString.sizeWithFont(this,versionText,versionFont);
						float labelWidth = 2 * size.width();
						UIView.setFrame(showLabel,CGRect.Make(objectWidth - labelWidth,0,labelWidth,2 * size.height()));
					}
					{
						int step = objectWidth / 8;
						float h = objectHeight - height;
						int hh = (int)(h / step);
						{
							int columnCount;
							int view_xpos = 0;
							int view_ypos = y;
							int view_width = objectWidth - view_xpos;
							int view_height = objectHeight - view_ypos;
							if (view_height > view_width * 2)
							{
								columnCount = 1;
							}
							else if (view_height > view_width * 1.5)
							{
								columnCount = 2;
							}
							else if (view_width > view_height * 1.5)
							{
								columnCount = 3;
							}
							else
							{
								columnCount = 2;
							}

							int eRows = (int)Math.ceil(1 * buttons.count() / (double)columnCount);
							int grid_width = view_width / columnCount;
							int grid_height = view_height / eRows;
							
							int _view_xpos = view_xpos;
							int _view_ypos = view_ypos;
							int column_index = 0;
							for (int i=0; i < buttons.count(); i++)
							{
								if (i > 0 && i % eRows == 0) {
									_view_xpos += grid_width;
									_view_ypos = view_ypos;
									++column_index;
								}
									
								Button label = buttons.objectAtIndex(i);
								UIView.setFrame(label,CGRect.Make(_view_xpos,_view_ypos,grid_width,grid_height));
								
								_view_ypos += grid_height;
							}
						}
					}
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE: // landscape
				{
					// Tablet landscape follows the phone landscape layout and differs only in this
					// resize call.
					boardView.resizeToFullLandscapeTablet();
					UIView.setCenter(boardView, objectWidth - boardView.width() / 2,objectHeight / 2);

					int width = objectHeight;
					int height = (int)(width * titleFactor());
					int x = (height - width) / 2;
					int y = (objectHeight - height) / 2;
					UIView.setFrame(titleView,CGRect.Make(x,y,width,height));
					titleView.setRotation(-90);
					{
						UILabel showLabel = versionLabel;
						showLabel.setGravity(Gravity.LEFT);
						showLabel.setTextColor(Skins.darkColor());
						CGSize size = NSString.sizeWithFont(this,versionText,versionFont);
						float labelWidth = 2 * size.width();
						UIView.setFrame(showLabel,CGRect.Make(0,0,labelWidth,2 * size.height()));
					}
					{
						int step = objectHeight / 8;
						float h = objectHeight - height;
						int hh = (int)(h / step);
						{
							int columnCount;
							int view_xpos = height;
							int view_ypos = 0;
							int view_width = objectWidth - view_xpos;
							int view_height = objectHeight - view_ypos;
							if (view_height > view_width * 2)
							{
								columnCount = 1;
							}
							else if (view_height > view_width * 1.5)
							{
								columnCount = 2;
							}
							else if (view_width > view_height * 1.5)
							{
								columnCount = 3;
							}
							else
							{
								columnCount = 2;
							}

							int eRows = (int)Math.ceil(1 * buttons.count() / (double)columnCount);
							int grid_width = view_width / columnCount;
							int grid_height = view_height / eRows;
							
							int _view_xpos = view_xpos;
							int _view_ypos = view_ypos;
							int column_index = 0;
							for (int i=0; i < buttons.count(); i++)
							{
								if (i > 0 && i % eRows == 0) {
									_view_xpos += grid_width;
									_view_ypos = view_ypos;
									++column_index;
								}
									
								Button label = buttons.objectAtIndex(i);
								UIView.setFrame(label, CGRect.Make(_view_xpos,_view_ypos,grid_width,grid_height));
								_view_ypos += grid_height;
							}
						}
					}
				}
				break;
				}
		}
	}	
	@Override
	public void viewDidAppear()
	{
		// Works only after onCreate has created the toggles. It syncs them from shared state,
		// refreshes the background board, then tries to install the exception handler and show new
		// features.
		if (userButton != null) {
			userButton.setOn(GameController.players == 2);
			clockButton.setOn(JNI.useClockGet());
			boardView.updateData();
			boardView.updatePiecesViews(true);
			boardView.setNeedsDisplay();
			tryAddExceptionHandler();
		}
	}
	private void askPermission()
	{
		// Set to 1 first so the checkbox starts checked.
		Settings.allowCrashReports = 1;
		LayoutInflater inflater = this.getLayoutInflater();
		final View view   = inflater.inflate(R.layout.permission, null);
		CheckBox showBox = (CheckBox) view.findViewById(R.id.checkbox_permission);
		{
			showBox.setText(MNKit.getString(R.string.kLoc_Crash_report_question));
			showBox.setChecked(Settings.allowCrashReports == 1);
		}
		UIAlertView alertView = new UIAlertView(this);
		alertView.setTitle(MNKit.getString(R.string.kLoc_Crash_report_title));
		alertView.setView(view);
        alertView.setPositiveButton(
        		MNKit.getString(R.string.kLoc_Confirm),
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						// Confirm stores 1 when the box is checked and -1 when it is not. It saves
						// the settings, then tries to install the exception handler.
						boolean sendReports = showBox.isChecked();
						if (sendReports)
						{
							Settings.allowCrashReports = 1;
						}
						else
						{
							Settings.allowCrashReports = -1;
						}
						Settings.saveSettings(MainViewController.this);
						tryAddExceptionHandler();
					}
				}
        );

		alertView.setIcon(android.R.drawable.ic_dialog_info);
		alertView.show();		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Settings and state are saved on each of pause, stop and destroy, so each stage writes
		// the current values again.
		Settings.saveSettings(this);
		Settings.saveState(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Settings.saveSettings(this);
		Settings.saveState(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Settings.saveSettings(this);
		Settings.saveState(this);
	}
}
