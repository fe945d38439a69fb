/*
 * The possible results of a login attempt that a FICS session reports to its loginDelegate.
 * FICSLogin implements each of them, pushing the main screen on success and showing alerts for
 * most failures.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.foundation.NSException;

public interface FICSLoginDelegate {
    void ficsHandleLoginSuccess();
    void ficsHandleDoubleLogin();
    void ficsHandleException(NSException exception);
    void ficsHandleGuestUsername();
    void ficsHandleInvalidPassword();
    void ficsHandleLoginException(NSException exception);
    void ficsHandleDismiss();
    void ficsHandleAbuse();
}
