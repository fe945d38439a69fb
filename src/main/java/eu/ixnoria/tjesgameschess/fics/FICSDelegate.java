/*
 * Callbacks that a FICS session raises for the events it parses. These cover list refreshes,
 * incoming messages and offers, game and observe starts, players arriving and leaving, and games
 * and ads being created, removed or cleared.
 */
package eu.ixnoria.tjesgameschess.fics;

import eu.ixnoria.lib.foundation.NSMutableArray;

public interface FICSDelegate {
    void ficsHandleFinger();
    void ficsHandleFriendsUpdated();
    void ficsHandleCensorUpdated();
    void ficsHandleGamesUpdated(NSMutableArray<FICSGame> games);
    void ficsHandlePlayersUpdated();
    void ficsHandleMessageReceived();
    void ficsHandleMessage_from(String message, String from);
    void ficsHandleObserveStart();
    void ficsHandleAlert(String message);
    void ficsHandleSeekResponse(String string);
    void ficsHandleOffer(FICSOffer offer);
    void ficsHandleGameStart(String string);
    void ficsHandleOpponentNotLoggedIn();
    void ficsHandlePlayerArrived(String name);
    void ficsHandlePlayerLeft(String name);
    void ficsHandleCreateGame(FICSGame game);
    /**
     * Removals pass only a number, so the implementer must find the entry itself, for games by
     * comparing against FICSGame.number.
     */
    void ficsHandleRemoveGame(int number);
    void ficsHandleCreateAd(FICSAd ad);
    void ficsHandleRemoveAd(int number);
    void ficsHandleClearAds();
}
