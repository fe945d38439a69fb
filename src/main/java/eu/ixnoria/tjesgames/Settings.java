/*
 * Holds the app's settings in static fields and copies them to and from the default
 * SharedPreferences. defaultSettings resets the fields and also pushes clock, time-control and
 * variant defaults into the native engine through JNI. saveSettings and loadSettings persist
 * display and game options, reading clock and variant values from JNI and writing them back to it.
 * saveState and loadState first delegate the game itself to GameController, then persist the FICS
 * account list, match parameters and the three app42 strings. Running defaultSettings before
 * loadSettings matters, because several JNI keys fall back to whatever value the engine already
 * holds.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.fics.FICSAccount;

/**
 * Has no instances; every member is static, so all screens share one copy of these values for the
 * life of the process.
 */
public class Settings {
	// android
	public static String TAG = "Tjesgames";
	// settings
	public static int allowCrashReports = 0;
	public static boolean useSound = true;
	public static int playingStrength = 0;
	public static boolean showCoordinates = false;
	public static boolean showFileRankIndicator = false;
	public static boolean showLegalMoves = true;
	public static boolean useSmartMove = false;
	public static boolean fastAnimation = false;
	public static boolean showLastMove = false;
	public static boolean useFigurines = true;
	public static boolean flip = false;
	public static int piecesFont = 0;
	public static int piecesOrientation = 0;
	
	/**
	 * Values meant for piecesOrientation; defaultSettings assigns ORIENTATION_STANDARD.
	 */
	public final static int ORIENTATION_STANDARD = 0;
	public final static int ORIENTATION_SIDEBYSIDE = 1;
	public final static int ORIENTATION_OPPOSITE = 2;
	public final static int ORIENTATION_SYMMETRICAL = 3;
	
	/**
	 * Resets the fields and the native engine state to first-run values; it also replaces
	 * fics_accounts with an empty list, so any accounts held in memory are dropped.
	 */
	public static void defaultSettings() {
		Settings.allowCrashReports = 0;
		Settings.useSound = true;
		Settings.playingStrength = 0;
		Settings.showCoordinates = false;
		Settings.showFileRankIndicator = false;
		Settings.showLegalMoves = true;
		Settings.useSmartMove = false;
		Settings.fastAnimation = false;
		Settings.showLastMove = false;
		Settings.useFigurines = true;
		
		Settings.piecesOrientation = ORIENTATION_STANDARD;
		Settings.flip = false;
		
		// The same clock type is handed to JNI.gameClockSetType below, so the Java and native
		// sides start in agreement.
		GameController.clockType = JNI.CLOCK_STANDARD;
		GameController.isAdvancedClock = false;
		
		JNI.timeInitSet(0, 180000); // 3 min
		JNI.timeInitSet(1, 180000); // 3 min
		JNI.timeIncSet(0,0); // 0 sec
		JNI.timeIncSet(1,0); // 0 sec
		
		JNI.useClockSet(false);
		
		JNI.gameClockSetType(GameController.clockType);
		
		JNI.gameClockSetTime(0, 180000);
		JNI.gameClockSetTime(1, 180000);
		
		// One player against the engine, matching the human-versus-computer player types set on
		// the next line.
		GameController.players = 1;
		JNI.setPlayerTypeHumanComputer();
		
		JNI.variantSet(JNI.VARIANT_TRADITIONAL);
		Settings.chess960Nr = -1;
		Settings.chess256Nr = -1;
		
		// A fresh empty list gives saveState a non-null list to count, which it needs.
		fics_accounts = new NSMutableArray<FICSAccount>();
		fics_selectedAccount = -1; // no account selected
		fics_port_5000 = true;
		fics_auto_login = false;
		
		// match parameters defaults
		fics_rated = false;
		fics_time0_index = 5;    // 5 min
	    fics_time1_index = 2;    // 0 sec
	    fics_rating0_index = 0;
	    fics_rating1_index = 0;
	    
	    fics_chat = true;
	    fics_claim_flag = true;
	    
	    Settings.app42token = "";
	    Settings.app42arn = "";
	    Settings.app42username = "";
	}
	
	/**
	 * Writes display and clock settings under fixed keys that loadSettings reads back; renaming a
	 * key here without changing it there loses the saved value.
	 */
	public static void saveSettings(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Store values between instances here
		SharedPreferences.Editor editor = sharedPref.edit();
		
		// save the software version to check afterwards if app goes to another release.
		PackageInfo pInfo = null;
		// A failed lookup is swallowed and leaves pInfo null before its versionName is read.
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		@SuppressWarnings("null")
		String softwareVersion = pInfo.versionName;
		
		// Stored so loadSettings can tell on a later start whether the installed version has
		// changed.
		editor.putString("softwareVersion",softwareVersion);
		
		editor.putInt("allowCrashReports", Settings.allowCrashReports); 
		
		editor.putBoolean("useSound", Settings.useSound);
		editor.putInt("playingStrength", Settings.playingStrength);
		editor.putBoolean("showCoordinates", Settings.showCoordinates);
		editor.putBoolean("showFileRankIndicator", Settings.showFileRankIndicator);
		editor.putBoolean("showLegalMoves", Settings.showLegalMoves);
		editor.putBoolean("useSmartMove", Settings.useSmartMove);
		editor.putBoolean("fastAnimation", Settings.fastAnimation);
		editor.putBoolean("showLastMove", Settings.showLastMove);
		editor.putBoolean("useFigurines", Settings.useFigurines);
		editor.putBoolean("flip", Settings.flip);
		
		editor.putInt("clockType", GameController.clockType);
		editor.putBoolean("isAdvancedClock", GameController.isAdvancedClock);
		
		// Time values are taken from the native engine rather than from Java fields, so they
		// reflect whatever the engine holds at save time.
		editor.putInt("whiteTimePerGame", JNI.timeInitGet(0));
		editor.putInt("blackTimePerGame", JNI.timeInitGet(1));
		editor.putInt("whiteIncPerMove", JNI.timeIncGet(0));
		editor.putInt("blackIncPerMove", JNI.timeIncGet(1));
		
		editor.putInt("time_move", JNI.timeMoveGet());
		
		editor.putBoolean("useClock", JNI.useClockGet());
		editor.putInt("timeWhite", JNI.gameClockGetTime(0));
		editor.putInt("timeBlack", JNI.gameClockGetTime(1));
		
		// The 960 and 256 numbers are read from JNI, not from Settings.chess960Nr or
		// Settings.chess256Nr.
		editor.putInt("variant", JNI.variantGet());
		editor.putInt("chess960Nr", JNI.chess960NrGet());
		editor.putInt("chess256Nr", JNI.chess256NrGet());
		
		editor.putInt("piecesFont", Settings.piecesFont);
		
		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Restores what saveSettings wrote and flags a version change for the new-features screen.
	 */
	public static void loadSettings(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				
		// get the software version to check if something is new
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		@SuppressWarnings("null")
		String softwareVersion = pInfo.versionName;
		// With no stored version the default "1.0" is compared, so a fresh install whose
		// versionName is not "1.0" sets doShowNewFeatures on first start.
		String lastSoftwareVersion = sharedPref.getString("softwareVersion","1.0");
		if (NSString.isEqualToString(softwareVersion, lastSoftwareVersion) == false) {
			Log.v(TAG, "last version:" + lastSoftwareVersion);
			Log.v(TAG, "new version:" + softwareVersion);
			Global.doShowNewFeatures = true;
		}
		
		
		Settings.allowCrashReports = sharedPref.getInt("allowCrashReports", 0);
		Settings.useSound = sharedPref.getBoolean("useSound", true);
		Settings.playingStrength = sharedPref.getInt("playingStrength", 0);
		
		// Guards against an index the current strength list no longer has: a stored 9 with
		// StrengthModel.count() of 5 becomes 0; the check runs before StrengthModel.setValue().
		if (Settings.playingStrength >= StrengthModel.count())
			Settings.playingStrength = 0;
		StrengthModel.setValue();
		
		Settings.showCoordinates = sharedPref.getBoolean("showCoordinates", false);
		Settings.showFileRankIndicator = sharedPref.getBoolean("showFileRankIndicator", false);
		Settings.showLegalMoves = sharedPref.getBoolean("showLegalMoves", true);
		Settings.useSmartMove = sharedPref.getBoolean("useSmartMove", false);
		Settings.fastAnimation = sharedPref.getBoolean("fastAnimation", false);
		Settings.showLastMove = sharedPref.getBoolean("showLastMove", false);
		Settings.useFigurines = sharedPref.getBoolean("useFigurines", true);
		Settings.flip = sharedPref.getBoolean("flip", false);
		
		GameController.clockType = sharedPref.getInt("clockType", JNI.CLOCK_STANDARD);
		GameController.isAdvancedClock = sharedPref.getBoolean("isAdvancedClock", false);
		
		// Each fallback is the engine's current value, so a missing key keeps what defaultSettings
		// set, e.g. 180000 for white's time per game.
		JNI.timeInitSet(0, sharedPref.getInt("whiteTimePerGame", JNI.timeInitGet(0)));
		JNI.timeInitSet(1, sharedPref.getInt("blackTimePerGame", JNI.timeInitGet(1)));
		JNI.timeIncSet(0, sharedPref.getInt("whiteIncPerMove", JNI.timeIncGet(0)));
		JNI.timeIncSet(1, sharedPref.getInt("blackIncPerMove", JNI.timeIncGet(1)));
		
		JNI.timeMoveSet(sharedPref.getInt("time_move", JNI.timeMoveGet()));
		
		JNI.useClockSet(sharedPref.getBoolean("useClock", false));
		
		// DO THAT BEFOR GAMECLOCK SETTINGS BELOW!!
		JNI.gameClockSetType(GameController.clockType);
		
		// The fallback is read only after the clock type has just been set on the engine.
		JNI.gameClockSetTime(0, sharedPref.getInt("timeWhite", JNI.gameClockGetTime(0)));
		JNI.gameClockSetTime(1, sharedPref.getInt("timeBlack", JNI.gameClockGetTime(1)));
		
		// The stored variant goes straight to JNI; the Java fields chess960Nr and chess256Nr are
		// left untouched here.
		JNI.variantSet(sharedPref.getInt("variant", JNI.VARIANT_TRADITIONAL)); 
		JNI.chess960NrSet(sharedPref.getInt("chess960Nr", -1));
		JNI.chess256NrSet(sharedPref.getInt("chess256Nr", -1));
		Settings.piecesFont = sharedPref.getInt("piecesFont", 0);
	}
	

	// fics login page settings
	public static NSMutableArray<FICSAccount> fics_accounts;
	public static int fics_selectedAccount;
	public static boolean fics_port_5000;
	public static boolean fics_auto_login;
	
	// match parameters
	public static boolean fics_rated;
	/**
	 * Indexes into choice lists kept elsewhere, not raw minutes or ratings; defaults come from
	 * defaultSettings and loadState.
	 */
	public static int fics_time0_index;
	public static int fics_time1_index;
	public static int fics_rating0_index;
	public static int fics_rating1_index;
	public static int fics_color_index;
	
	// login page switches
	public static boolean fics_chat;
	public static boolean fics_claim_flag;
	
	public static int chess960Nr;
	public static int chess256Nr;
	
	public static String app42token;
	public static String app42arn;
	public static String app42username;
	
	/**
	 * Persists the game through GameController first, then FICS and app42 values; fics_accounts
	 * must be non-null, as set by defaultSettings or loadState.
	 */
	public static void saveState(Context context) {
		GameController.saveStateGame();
		
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Store values between instances here
		SharedPreferences.Editor editor = sharedPref.edit();
	
		// Accounts are flattened into a count plus keys "fics_account_<i>_username" and
		// "_password"; if the list shrinks, keys beyond the new count stay in the file but
		// loadState never reads them.
		int fics_accounts_count = Settings.fics_accounts.count();
		editor.putInt("fics_accounts_count", fics_accounts_count);
		for (int i = 0; i < fics_accounts_count; i++) {
			FICSAccount acc = Settings.fics_accounts.objectAtIndex(i);
			editor.putString("fics_account_" + i + "_username", acc.username);
			editor.putString("fics_account_" + i + "_password", acc.password);
		}
		
		editor.putInt("fics_selectedAccount", Settings.fics_selectedAccount);
		editor.putBoolean("fics_port_5000", Settings.fics_port_5000);
		editor.putBoolean("fics_auto_login", Settings.fics_auto_login);
		
		// match parameters defaults
		editor.putBoolean("fics_rated", Settings.fics_rated);
		// fics_color_index is written here and read in loadState, but defaultSettings does not
		// reset it.
		editor.putInt("fics_color_index", Settings.fics_color_index);
		editor.putInt("fics_time0_index", Settings.fics_time0_index);
		editor.putInt("fics_time1_index", Settings.fics_time1_index);
		editor.putInt("fics_rating0_index", Settings.fics_rating0_index);
		editor.putInt("fics_rating1_index", Settings.fics_rating1_index);
		
		editor.putBoolean("fics_chat", Settings.fics_chat);
		editor.putBoolean("fics_claim_flag", Settings.fics_claim_flag);
		
		editor.putString("app42token", Settings.app42token);
		editor.putString("app42arn", Settings.app42arn);
		editor.putString("app42username", Settings.app42username);
		
	    // Commit the edits!
		editor.commit();
	}
	
	/**
	 * Mirrors saveState key for key, rebuilding the account list from scratch so repeated loads do
	 * not append duplicates.
	 */
	public static void loadState(Context context) {
		GameController.loadStateGame();
		
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // With no saved count the loop runs zero times and the list is empty.
        int fics_accounts_count = sharedPref.getInt("fics_accounts_count", 0);
        Settings.fics_accounts = new NSMutableArray<FICSAccount>();
        for (int i = 0; i < fics_accounts_count; i++) {
        	// A missing username or password key yields "" rather than null.
        	FICSAccount acc = new FICSAccount();
        	acc.username = sharedPref.getString("fics_account_" + i + "_username", "");
        	acc.password = sharedPref.getString("fics_account_" + i + "_password", "");
        	Settings.fics_accounts.addObject(acc);
        }
        
        Settings.fics_selectedAccount = sharedPref.getInt("fics_selectedAccount", -1);
        Settings.fics_port_5000 = sharedPref.getBoolean("fics_port_5000", true);
        Settings.fics_auto_login = sharedPref.getBoolean("fics_auto_login", false);

        // match parameters defaults
        Settings.fics_rated = sharedPref.getBoolean("fics_rated", false);
        Settings.fics_color_index= sharedPref.getInt("fics_color_index", 0);
        // Fallbacks match defaultSettings: 5 for the first time index and 2 for the second.
        Settings.fics_time0_index= sharedPref.getInt("fics_time0_index", 5);
    	Settings.fics_time1_index= sharedPref.getInt("fics_time1_index", 2);
    	Settings.fics_rating0_index = sharedPref.getInt("fics_rating0_index", 0);
    	Settings.fics_rating1_index = sharedPref.getInt("fics_rating1_index", 0);
    	// A stored 0, which is also what defaultSettings assigns, is replaced by 7 on every load,
    	// so this field can never be 0 after loadState.
    	if (Settings.fics_rating1_index == 0)
    		Settings.fics_rating1_index = 7;
    		
    	Settings.fics_chat = sharedPref.getBoolean("fics_chat", true);
    	Settings.fics_claim_flag = sharedPref.getBoolean("fics_claim_flag", true);
    	
    	// Each missing app42 key loads as "", matching what defaultSettings assigns.
    	Settings.app42token = sharedPref.getString("app42token", "");
	    Settings.app42arn = sharedPref.getString("app42arn", "");
	    Settings.app42username = sharedPref.getString("app42username", "");
	}
}
