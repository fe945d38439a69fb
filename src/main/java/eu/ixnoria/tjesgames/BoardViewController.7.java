package eu.ixnoria.tjesgames;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.lib.foundation.NSData;
import eu.ixnoria.lib.foundation.NSDate;
import eu.ixnoria.lib.foundation.NSDateFormatter;
import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.foundation.NSTimer;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNPath;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.TablebasesProvider;
import eu.ixnoria.tjesgameschess.fics.FICS;
import eu.ixnoria.tjesgameschess.fics.FICSData;
import eu.ixnoria.tjesgameschess.fics.FICSObserveDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSOffer;
import eu.ixnoria.tjesgameschess.fics.FICSPlayDelegate;

import java.io.File;

/**
 * Controller of the board screen; `kind` picks the mode, and the handlers branch on it: 8 follows
 * CloudSession, 9 compares the side to move with FICS.fics.ourColor(), 15 checks moves against
 * puzzleEpd best moves, 17 lets the engine play itself in demo mode.
 */
public class BoardViewController extends UIViewController implements NewGameDelegate, FICSObserveDelegate, FICSPlayDelegate,
        BoardDelegate, PtmDelegate, EngineDelegate, ClockDelegate, TablebasesProviderDelegate,
        MNFileSelectorDelegate, GamesDelegate, GameControllerListener {

    /**
     * Cleared when a FICS game ends, followed by invalidateOptionsMenu.
     */
    public boolean showMenu = true;
    private PlayBoardView boardView;
    private UITableView tableView;
    private UILabel commentLabel;
    public int kind;
    private UILabel[] _timeLabel;
    private UILabel ficsTitleLabel;
    private UILabel _clockSet;
    private UILabel _clockStart;

    private TablebasesProvider tablebasesProvider;
	private int toolbarState;
    private UILabel last_move_label;
    private boolean puzzleIsGood;
    private EPD puzzleEpd;
    private PuzzlesModel puzzleModel;

    private int[] j_; // output buffer for JNI.ascii2move

    private NSTimer _clockTimer;

    private String cloud_str;
    private int cloud_cntr;
    private int cloud_id;
    private int cloud_animation_n;
    private boolean delayedPoll;


    @Override
    public void doMove(int i) {
        // In a fast cloud game (kind 8) the clock is never swapped; otherwise it swaps only while
        // running, before the move is applied.
        if ((kind != 8 || !CloudSession.sharedInstance().isFast) && JNI.gameClockIsRunning()) {
            JNI.gameClockSwap();
        }
        long m = JNI.movelist(i);

        // a puzzle move is good when it matches one of the best moves
        if (kind == 15) {
            puzzleIsGood = false;
            // No early exit; the result is true if any listed best move matches.
            for (int j = 0; j < puzzleEpd.n_bm; j++) {
                JNI.ascii2move(puzzleEpd.bm[j], j_);
                int bm = j_[0];
                if (bm == i) {
                    puzzleIsGood = true;
                }
            }
        }

        blockButtons();

        // Kinds 6, 7, 9 and 10 play moves without adding tree variations;
        // computerAnimationForwardEnded also excludes kind 8.
        boolean tree = (kind != 6 && kind != 7 && kind != 10 && kind != 9);

        // For kind 10, and for kind 9 when the opponent moves, the move is not played here:
        // computerAnimationForwardEnded plays it after the animation, so playing it here too would
        // apply it twice.
        if (kind == 10) {
            boardView.startComputerAnimationForward_mute(m, false);
        } else if (kind == 9) {
            if (JNI.side() == FICS.fics.ourColor()) {
                GameController.sharedInstance().playMove(m, tree);
                boardView.startUserAnimationForward(m);
            } else {
                boardView.startComputerAnimationForward_mute(m, false);
            }
        } else {
            GameController.sharedInstance().playMove(m, tree);
            if (kind == 8) {
                boardView.active = false;
                if (!CloudSession.sharedInstance().isFast) {
                    toolbarState = 1;
                }
                // Game id, move counter and move string are captured before the animation so the
                // move can be sent once it ends.
                cloud_id = CloudSession.sharedInstance().game_id;
                cloud_cntr = CloudSession.sharedInstance().moves_cntr();
                long p_ptr = JNI.ourPtr();
                JNI.ptrNode(p_ptr);
                cloud_str = JNI.movestr(m);
            }
            boardView.startUserAnimationForward(m);
        }
    }

    @Override
    public void computerAnimationForwardEnded(long m) {
        GameController.sharedInstance().update(this);
        boolean tree = (kind != 6 && kind != 7 && kind != 8 && kind != 10 && kind != 9);
        GameController.sharedInstance().playMove(m, tree);
        GameController.act = 0;
        GameController.sharedInstance().update(this);
        boardView.updateData();
        boardView.updatePiecesViews(true);
        boardView.setNeedsDisplay();
        boardView.setLastMove(m);

        checkEndOfGame();

        if (kind != 10 && kind != 9) {
            if (kind == 8) {
                // cloud_animation_n counts moves still to animate; it is decremented but never
                // goes below zero.
                if (cloud_animation_n > 0) {
                    cloud_animation_n--;
                }
                if (cloud_animation_n > 0) {
                    // animate the next move of the cloud game
                    long m_next = JNI.nodeM(JNI.nodeChild(JNI.ptrNode(JNI.ourPtr())));
                    boardView.startComputerAnimationForward_mute(m_next, true);
                } else {
                    boardView.active = CloudSession.sharedInstance().weMayMove();
                    // A poll asked for during the animation is deferred until the last move has
                    // been shown.
                    if (delayedPoll) {
                        delayedPoll = false;
                        startPollTimer();
                    }
                }
            } else if (kind == 17) {
                Engine engine = Engine.engine(this, this);
                engine.demoMode = false;
                // demoMode stays false across the unlock and is set true only right before
                // startThink.
                engine.unlockEngine();
                if (GameController.phase == 0) {
                    engine.demoMode = true;
                    engine.startThink();
                } else {
                    SystemClock.sleep(3000L);
                    GameController.startNewGame(null);
                    boardView.updateData();
                    boardView.updatePiecesViews(true);
                    boardView.setNeedsDisplay();
                    engine.demoMode = true;
                    engine.startThink();
                }
            } else {
                Engine engine = Engine.engine(this, this);
                engine.unlockEngine();
                // The engine starts only for kind 6 or 7 while phase is 0 and the side to move has
                // player type 1; otherwise control returns to the buttons.
                if (kind != 6 && kind != 7 || GameController.phase != 0 || JNI.playerType(JNI.side()) != 1) {
                    updateButtons();
                } else {
                    engine.startThink();
                }
            }
        } else {
            unlock();
            updateButtons();
        }
        boardView.updateGameOverView();
    }

    @Override
    public void computerAnimationBackwardEnded() {
        GameController.sharedInstance().update(this);
        boardView.updateData();
        boardView.updatePiecesViews(true);
        boardView.setNeedsDisplay();
        updateButtons();
    }

    @Override
    public void userAnimationEnded() {
        GameController.sharedInstance().update(this);
        if (kind == 7) {
            GameController.saveStateGame();
        } else if (kind == 8) {
            // Outside fast mode the move is only held with toolbar state 1; only fast mode sends
            // it right away.
            if (!CloudSession.sharedInstance().isFast) {
                toolbarState = 1;
                setToolbar();
            } else {
                handleCloudSend();
            }
        } else if (kind == 15) {
            // A puzzle allows one move; solved state is saved only for a right answer.
            boardView.active = false;
            if (puzzleIsGood) {
                puzzleModel.solved();
                puzzleModel.save(this);
                last_move_label.setText(R.string.kLoc_Right_B);
            } else {
                last_move_label.setText(R.string.kLoc_Wrong_B);
            }
        }
        boardView.updateData();
        boardView.updatePiecesViews(true);
        boardView.setNeedsDisplay();
        // Same rule as after a computer move: kinds 6 and 7 hand the next move to the engine when
        // it is its turn.
        if (kind != 6 && kind != 7 || GameController.phase != 0 || JNI.playerType(JNI.side()) != 1) {
            updateButtons();
        } else {
            Engine.engine(this, this).startThink();
        }
    }

    @Override
    public void actionPtm() {
        handlePtm();
    }

    @Override
    public void startThinking() {
        blockButtons();
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void doneThinking() {
        setProgressBarIndeterminateVisibility(false);
        boardView.startComputerAnimationForward_mute(Engine.sharedInstance().move_(), false);
    }

    @Override
    public void dismissClock() {
        // Kind 6 starts the clock as soon as it is enabled; kind 7 hides the clock controls when
        // it is off.
        if (kind == 6 && JNI.useClockGet()) {
            start();
        }
        if (kind == 7 && !JNI.useClockGet()) {
            _clockSet.setHidden(true);
            _clockStart.setHidden(true);
        }
        _timeLabel[0].setHidden(!JNI.useClockGet());
        _timeLabel[1].setHidden(!JNI.useClockGet());
    }

    @Override
    public void handleTablebasesProviderUpdated() {
        String result = tablebasesProvider.resultString;
        commentLabel.setText(result);
        tableView.reloadData();
    }

    public void handleCancelNewGame() {
    }

    public void handleCreateNewGame() {
        boardView.clearLastMove();
        boardView.deselectSquare();
        switch (JNI.variantGet()) {
        case 1:
            // -1 picks a random start: Math.random() is below 1, so 960 * r gives 0 to 959 (256
            // gives 0 to 255). This must happen before startNewGame.
            JNI.chess960NrSet(Settings.chess960Nr == -1 ? (int)(960 * Math.random()) : Settings.chess960Nr);
            break;
        case 2:
            JNI.chess256NrSet(Settings.chess256Nr == -1 ? (int)(256 * Math.random()) : Settings.chess256Nr);
            break;
        default:
            break;
        }
        GameController.startNewGame(null);
        GameController.sharedInstance().update(this);
        boardView.updateData();
        boardView.updatePiecesViews(true);
        boardView.setNeedsDisplay();

        updateButtons();

        // If the engine has the first move it starts thinking at once.
        if (JNI.playerType(JNI.side()) == 1) {
            Engine.engine(this, this).startThink();
        }
    }

    public void ficsHandleObserveTitle(String title) {
        Log.v("Tjesgames", title);
        ficsTitleLabel.setText(title);
    }

    public void ficsHandleObserveFen(String str) {
        Log.v("Tjesgames", "FEN " + str);
        GameController.gameFen = str;
        long p_game = JNI.ourGame();
        JNI.gameReset(p_game, GameController.gameFen);
        GameController.sharedInstance().capture();
        boardView.updateData();
        boardView.updatePiecesViews(true);
        update();
        start();
    }

    public void ficsHandleObserveMove(String move) {
        JNI.ascii2move(move, j_);
        int m = j_[0];
        Log.v("Tjesgames", "MOVE # " + m + " " + move);
        doMove(m);
    }

    public void ficsHandleObserveTime() {
        updateTimeLabels();
    }

    public void ficsHandleObserveTakeback() {
        // The clock stops while stepping back so the takeback is not timed, then restarts.
        if (JNI.useClockGet()) {
            stop();
        }
        handleBackward();
        if (JNI.useClockGet()) {
            start();
        }
        unlock();
    }

    public void ficsHandleObserveDone(String message) {

        if (JNI.useClockGet()) {
            stop();
        }

        if (FICS.fics.follow) {
            finishObserve();
        } else {

            String title = MNKit.getString(R.string.kLoc_Alert);
            String text = message;

            UIAlertView alertView = new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(text);

            alertView.setPositiveButton(NSString.exclamationString(MNKit.getString(R.string.kLoc_Dismiss)),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });

            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();
        }
    }

    public void ficsHandlePlayTitle(String str) {
        Log.v("Tjesgames", str);
        // First four words go on line one, the rest on line two; " a b c d\n e f" for "a b c d e
        // f". With fewer than four words the whole string is kept, followed by an empty second
        // line.
        String[] wrd = NSString.words(str);
        String label = str;
        if (wrd.length >= 4) {
            label = " " + wrd[0] + " " + wrd[1] + " " + wrd[2] + " " + wrd[3];
        }
        label += "\n";
        String t = "";
        for (int i = 4; i < wrd.length; i++)
            t += " " + wrd[i];
        label += t;
        ficsTitleLabel.setText(label);
    }

    public void ficsHandlePlayTime() {
        updateTimeLabels();
    }

    public void ficsHandlePlayTakeback() {
        // Same order as the observe takeback: stop clock, step back, restart, unlock.
        if (JNI.useClockGet()) {
            stop();
        }
        handleBackward();

        if (JNI.useClockGet()) {
            start();
        }
        unlock();
    }

    public void ficsHandlePlayMove(String move) {

        JNI.ascii2move(move, j_);
        int m = j_[0];
        doMove(m);
    }

    public void ficsHandlePlayEnd(String message) {
        boardView.active = false;

        showMenu = false;
        invalidateOptionsMenu();

        // Phase 1 ends the game, so the engine-turn checks above no longer start thinking.
        GameController.phase = 1;
        if (JNI.useClockGet()) {
            stop();
        }

        String text = message;

        // save game
        long p_game = JNI.ourGame();
        JNI.gameFieldSet(p_game, 0, "FICS");
        JNI.gameFieldSet(p_game, 4, FICSData.whiteName);
        JNI.gameFieldSet(p_game, 5, FICSData.blackName);

        // The result comes from the end of the message; with no recognised suffix field 6 gets
        // "*".
        if (NSString.hasSuffix(text, "1-0")) {
            JNI.gameFieldSet(p_game, 6, "1-0");
        } else if (NSString.hasSuffix(text, "0-1")) {
            JNI.gameFieldSet(p_game, 6, "0-1");
        } else if (NSString.hasSuffix(text, "1/2-1/2")) {
            JNI.gameFieldSet(p_game, 6, "1/2-1/2");
        } else {
            JNI.gameFieldSet(p_game, 6, "*");
        }

        NSDate date = NSDate.date();
        NSDateFormatter dateFormatter = new NSDateFormatter();
        dateFormatter.setDateFormat("yyyy.MM.dd");
        String str = dateFormatter.stringFromDate(date);
        JNI.gameFieldSet(p_game, 2, str);
        // The FEN field is written only for games that started from a position.
        if (FICSData.fen != null) {
            JNI.gameFieldSet(p_game, 10, FICSData.fen);
        }

        NSData data = GameController.sharedInstance().gameAsData();
        NSString.initWithData_encoding(data, 4);
        MNPath path = MNPath.externalPath(Global.dataDir() + File.separator + "fics.pgn");
        // Each finished game is appended to fics.pgn; earlier games stay in the file.
        NSFileHandle.appendData_toFileAtPath(data, path);

        String title = MNKit.getString(R.string.kLoc_Game_over);
        String msg = text;

        // After a disconnection or abort only Dismiss is offered, with no rematch.
        if (NSString.contains(msg, "disconnection") || NSString.contains(msg, "Aborted")) {
            UIAlertView alertView = new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(msg);
            alertView.setNegativeButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }

            });
            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();

        } else {
            UIAlertView alertView = new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(msg);
            alertView.setPositiveButton("Rematch!", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleAlert_GameEnd(1);
                }
            });
            alertView.setNegativeButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleAlert_GameEnd(0);
                }
            });

            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();
        }
    }
    
    /**
     * Both buttons finger; only 1 also asks for a rematch.
     */
    public void handleAlert_GameEnd(int i) {
        FICS.fics.do_finger();
        if (i == 1) {
            FICS.fics.do_write("1 rematch\n");
        }
    }

    public void ficsHandlePlayMessage(String message) {

        String title = MNKit.getString(R.string.kLoc_Alert);
        String text = message;

        UIAlertView alertView = new UIAlertView(this);
        alertView.setTitle(title);
        alertView.setMessage(text);

        alertView.setPositiveButton(R.string.kLoc_Reply, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleFicsChat();
            }
        });

        alertView.setNegativeButton(R.string.kLoc_Dismiss, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        alertView.setIcon(android.R.drawable.ic_dialog_alert);
        alertView.show();
    }

    public void ficsHandlePlayOffer(final FICSOffer offer) {
        String msg = "";
        // Actions other than 2 to 5 leave the title empty.
        switch (offer.action) {
        case 2:
            msg = "Takeback?";
            break;
        case 3:
            msg = "Abort?";
            break;
        case 4:
            msg = "Adjourn?";
            break;
        case 5:
            msg = "Draw?";
            break;
        default:
            break;
        }

        String title = msg;
        String text = offer.info;

        UIAlertView alertView = new UIAlertView(this);
        alertView.setTitle(title);
        alertView.setMessage(text);

        alertView.setPositiveButton(R.string.kLoc_Accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accept and decline refer to the offer by its number.
                FICS.fics.do_write("1 accept " + offer.nr + "\n");
            }
        });
        alertView.setNegativeButton(R.string.kLoc_Decline, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FICS.fics.do_write("1 decline " + offer.nr + "\n");
            }
        });
        alertView.setIcon(android.R.drawable.ic_dialog_alert);
        alertView.show();
    }

    @Override
    public void handleFileSelectorSelection(UIViewController sender, String path) {
        sender.dismissModalViewController();

        NSData data = GameController.sharedInstance().gameAsData();
        NSString.initWithData_encoding(data, 4);
        MNPath pth = MNPath.externalPath(Global.dataDir() + File.separator + path);
        // Appended to the chosen file, so existing games in it are kept.
        NSFileHandle.appendData_toFileAtPath(data, pth);

        String text = MNKit.getString(R.string.kLoc_Game_saved);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    @Override
    public void handleFileSelectorCancelled(UIViewController sender) {
        sender.dismissModalViewController();
    }

    @Override
    public void selectGame(UIViewController sender, long p_game) {

        sender.dismissModalViewController();
        // Loading a game ends engine play: both sides become human.
        if (Global.engine) {
            Global.engine = false;
            GameController.players = 2;
            JNI.setPlayerTypeHumanHuman();
        }
        if (JNI.useClockGet()) {
            // stop() is called only if a clock timer exists.
            if (_clockTimer != null) {
                stop();
            }
            JNI.useClockSet(false);
            _timeLabel[0].setHidden(true);
            _timeLabel[1].setHidden(true);
        }

        boardView.adjustToSize();
        boardView.setNeedsDisplay();

        boardView.clearLastMove();
        boardView.deselectSquare();

        // The loaded game becomes current, with a fresh pointer positioned at its initial setup.
        JNI.ourGameSet(p_game);
        JNI.ourPtrNew();
        JNI.setupInitialPositionForGame(JNI.ourGame());
        GameController.sharedInstance().update(this);
    }

    @Override
    public void selectGameCancelled(UIViewController sender) {
        sender.dismissModalViewController();
    }

    @Override
    public void handleGameChanged() {
        update();
    }

}
