/*
 * Starts a FICS session from the saved settings and, as that session's login delegate, reacts to
 * how the login turns out. login saves settings and state, replaces FICS.fics with a new session,
 * fills in guest or account credentials, shows a connecting toast and only then starts the
 * session. Most failure callbacks clear the toast and show an alert whose only button dismisses
 * it. Success resets the variant, board orientation and clock, marks the game controller as slave
 * and pushes FICSMainViewController modally.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import eu.ixnoria.lib.foundation.NSException;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNToast;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;

public class FICSLogin implements FICSLoginDelegate
{
    /**
     * Owns the toast and the alert dialogs, and the main FICS screen is pushed from it.
     */
    private UIViewController viewController;

    public FICSLogin(UIViewController viewController) {
        this.viewController = viewController;
    }

    public void login()
    {
        Settings.saveSettings(viewController);
        Settings.saveState(viewController);

        // Every login builds a new session and replaces any previous FICS.fics. loginDelegate is
        // set before start so that all login callbacks reach this object.
        FICS.fics = new FICS();
        FICS.fics.loginDelegate = this;

        // A value of -1 selects a guest login. Any other value is used as an index into
        // Settings.fics_accounts, and an index outside that list throws.
        if(Settings.fics_selectedAccount == -1) {
            FICS.fics.guest = true;
        } else {
            FICSAccount account = Settings.fics_accounts.objectAtIndex(Settings.fics_selectedAccount);
            FICS.fics.guest = false;
            FICS.fics.username = account.username;
            FICS.fics.password = account.password;
        }

        start();

        // The session starts last, after the toast is in place.
        FICS.fics.start();
    }

    private void start() {
        viewController.setToast(new MNToast(viewController, MNKit.getString(R.string.kLoc_FICS_Connecting) + "...", 2));
    }

    private void stop() {
        viewController.clearToast();
    }

    /**
     * Like the other failure handlers that call stop, this removes the connecting toast before the
     * alert appears.
     */
    public void ficsHandleAbuse() {
        stop();

        String title = MNKit.getString(R.string.kLoc_Login_failed);
        String message = MNKit.getString(R.string.kLoc_FICS_Guest_abuse);
        new AlertDialog.Builder(viewController).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * These two callbacks deliberately cause no visible reaction here.
     */
    public void ficsHandleDismiss() {
    }

    public void ficsHandleDoubleLogin() {
        stop();

        String title = MNKit.getString(R.string.kLoc_Logged_in_twice);
        String message = MNKit.getString(R.string.kLoc_Logged_out_of_session);
        new AlertDialog.Builder(viewController).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void ficsHandleException(NSException exception) {
    }

    /**
     * This handler does not call stop, so the connecting toast stays up while the warning is
     * shown.
     */
    public void ficsHandleGuestUsername() {
        // er was een guest unregistered username ingevuld
        String title = NSString.exclamationString(MNKit.getString(R.string.kLoc_Warning));
        String message = MNKit.getString(R.string.kLoc_FICS_Guest_username);
        new AlertDialog.Builder(viewController).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void ficsHandleInvalidPassword() {
        stop();

        String title = MNKit.getString(R.string.kLoc_Login_failed);
        String message = MNKit.getString(R.string.kLoc_Incorrect_password);

        new AlertDialog.Builder(viewController).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The server could not be reached, or the connection broke off before the login was through.
     */
    public void ficsHandleLoginException(NSException exception) {
        stop();

        String title = MNKit.getString(R.string.kLoc_Login_failed);
        String message = MNKit.getString(R.string.kLoc_No_internet);
        new AlertDialog.Builder(viewController).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void ficsHandleLoginSuccess() {
        stop();
        // Resets the local game to variant 0, orientation 0 and clock type 0. The clock type is
        // stored in GameController first and then passed to JNI, so both hold the same value.
        JNI.variantSet(0);
        Settings.piecesOrientation = 0;
        GameController.clockType = 0;
        JNI.gameClockSetType(GameController.clockType);

        // Set only once logged in: a failed login leaves local games as they were.
        GameController.weAreSlave = true;

        Intent intent = new Intent(viewController, FICSMainViewController.class);
        // Pushed modally once all the state above is set, so the main screen opens with it already
        // in place.
        viewController.pushModalIntent(intent);
    }
}
