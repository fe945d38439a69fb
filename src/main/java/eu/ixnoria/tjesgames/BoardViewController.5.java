package eu.ixnoria.tjesgames;

import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import eu.ixnoria.cloud.CloudChatController;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.cloud.TGWS;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.foundation.NSTimer;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.mnkit.MNJSON;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UIBarButtonItem;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.fics.FICSObserveDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSPlayDelegate;
import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardViewController extends UIViewController implements BoardDelegate,PtmDelegate,EngineDelegate,ClockDelegate,TablebasesProviderDelegate,NewGameDelegate,FICSObserveDelegate,FICSPlayDelegate,MNFileSelectorDelegate,GamesDelegate,GameControllerListener
{
    private PlayBoardView boardView;
    private CloudChatController chatController;

    private int toolbarState;

    private UIBarButtonItem cloudChatButton;
    private Button cloudAcceptDrawButton,cloudClaimFlagButton;

    private boolean sendButtonsEnabled;

    private NSTimer pollTimer;
    private float pollInterval;
    private int cloud_state;
    private int cloud_animation_n;
    private String cloud_moves;

    private UIView v;
    private int[] j_;

    /**
     * Saves the game, then shows why it ended, using the session's pstate and rating.
     */
    private void cloudShowReason() {
        CloudSession.sharedInstance().saveGame();

        // A pstate outside 4..9 leaves the reason empty, and the message then starts with blank
        // lines.
        String reason="";
        switch(CloudSession.sharedInstance().pstate()) {
            case 4:
                reason=MNKit.getString(R.string.kLoc_Reason_aborted);
                break;
            case 5:
                reason=MNKit.getString(R.string.kLoc_Reason_resigned);
                break;
            case 6:
                reason=MNKit.getString(R.string.kLoc_Reason_draw_accepted);
                break;
            case 7:
                reason=MNKit.getString(R.string.kLoc_Reason_flag_claimed);
                break;
            case 8:
                reason=MNKit.getString(R.string.kLoc_Reason_legal_win);
                break;
            case 9:
                reason=MNKit.getString(R.string.kLoc_Reason_legal_draw);
                break;
        }

        String rating;
        // A rated game with result 0 still reports no rating change.
        if(CloudSession.sharedInstance().rated()==1) {
            if(CloudSession.sharedInstance().result()==0) {
                rating="No rating change.";
            }
            else {
                int rnew=CloudSession.sharedInstance().rating();
                int rdiff=CloudSession.sharedInstance().ratingDiff();
                rating="Rating changed ("+rdiff+") to "+rnew+".";
            }
        }
        else {
            rating="No rating change.";
        }

        {
            String title=MNKit.getString(R.string.kLoc_Game_over);
            String message=reason+"\n\n"+rating;

            UIAlertView alertView=new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(message);
            alertView.setPositiveButton(MNKit.getString(R.string.kLoc_Dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                }
            });
            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();
        }
    }

    /**
     * Shows the rating result from a finish_game reply. Values for color 0 come from the r1 keys
     * and the others from the r2 keys.
     */
    private void cloudShowGameOver(JSONObject reply) {
        int rnew;
        if(CloudSession.sharedInstance().ourColor()==0) {
            rnew=MNJSON.intForKey(reply, "r1n");
        }
        else {
            rnew=MNJSON.intForKey(reply, "r2n");
        }

        // ratings are stored in tenths
        rnew=(int)Math.round((double)(rnew/10.0));

        int rold;
        int rnewRaw;
        if(CloudSession.sharedInstance().ourColor()==0) {
            rold=MNJSON.intForKey(reply, "r1o");
            rnewRaw=MNJSON.intForKey(reply, "r1n");
        }
        else {
            rold=MNJSON.intForKey(reply, "r2o");
            rnewRaw=MNJSON.intForKey(reply, "r2n");
        }
        // The change is rounded once from the raw tenths, so it can differ from subtracting the
        // two shown ratings. For example, 15186 to 15234 gives a diff of 48, shown as 5, while the
        // shown ratings 1519 and 1523 differ by 4.
        int rdiff=rnewRaw-rold;
        rdiff=(int)Math.round((double)(rdiff/10.0));

        String rating;
        if(CloudSession.sharedInstance().rated()==1) {
            if(CloudSession.sharedInstance().result()==0) {
                rating="No rating change.";
            }
            else {
                rating="Rating changed ("+rdiff+") to "+rnew+".";
            }
        }
        else {
            rating="No rating change.";
        }

        {
            String title=MNKit.getString(R.string.kLoc_Game_over);
            String message=rating;

            UIAlertView alertView=new UIAlertView(this);
            alertView.setTitle(title);
            alertView.setMessage(message);
            alertView.setPositiveButton(MNKit.getString(R.string.kLoc_Dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                }
            });
            alertView.setIcon(android.R.drawable.ic_dialog_alert);
            alertView.show();
        }
    }

    /**
     * Resets the backoff to 3 s and drops any pending timer first, so a reply that restarts
     * polling never leaves two timers running.
     */
    private void startPollTimer() {
        Log.v("", "start poll");
        if(pollTimer!=null) {
            pollTimer.invalidate();
            pollTimer=null;
        }
        pollInterval=3.0f;
        createPollTimer();
    }

    private void stopPollTimer() {
        Log.v("", "stop poll");
        if(pollTimer!=null) {
            pollTimer.invalidate();
            pollTimer=null;
        }
    }

    /**
     * Schedules one poll using the current interval, then grows the interval for the next call.
     * For a slow game, repeated calls give 3, 4.5, 6.75, ... seconds until startPollTimer resets
     * it. Fast games keep polling every 3 s.
     */
    private void createPollTimer() {
        // The interval is read before it is multiplied, so the first poll after startPollTimer
        // waits exactly 3 s.
        float interval=pollInterval;
        // slow games back off between polls
        if(!CloudSession.sharedInstance().isFast) {
            pollInterval*=1.5f;
        }
        // The TimerTask runs off the UI thread, so the poll is posted back to the UI thread before
        // it touches views or the session.
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pollTimerFired();
                    }
                });
            }
        };
        // The timer does not repeat. Every poll reply must call createPollTimer or startPollTimer,
        // or polling stops for good.
        pollTimer=NSTimer.timerWithTimeInterval_task_repeats(interval, task, false);
    }

    /**
     * Polls the game and chat counters and fetches the game or chat only when the server's counter
     * is ahead of the local one. Every success and failure path reschedules the next poll.
     */
    private void pollTimerFired() {
        Log.v("","poll");
        TGWS tgws=TGWS.sharedInstance();
        String url=tgws.urlWithAction("poll&spel=1&id="+CloudSession.sharedInstance().game_id);
        tgws.doit(uivc_this, url, new TGWS.Callback() {
            public void onResult(boolean success, String response) {
                if(success) {
                    JSONObject j_poll=MNJSON.objectFromString(response);
                    // Set when a game or chat request has been sent; that request's callback then
                    // owns rescheduling. Only when neither is sent does this callback reschedule.
                    boolean b_moves_cntr_ok=false;
                    int moves_cntr=MNJSON.intForKey(j_poll, "mx");
                    int chat_cntr=MNJSON.intForKey(j_poll, "cx");
                    int id_=CloudSession.sharedInstance().game_id;
                    if(CloudSession.sharedInstance().moves_cntr()<moves_cntr) {
                        Log.v("", "poll moves_cntr: "+moves_cntr);
                        String url=tgws.urlWithAction("game&spel=1&id="+id_);
                        tgws.doit(uivc_this, url, new TGWS.Callback() {
                            public void onResult(boolean success, String response) {
                                if(success) {
                                    // While toolbarState is 1 the fetched game is discarded and
                                    // polling just restarts.
                                    if(toolbarState!=1) {
                                        JSONObject j_game=MNJSON.objectFromString(response);

                                        // For fast games the clock is stopped before the new game
                                        // data is applied. It is restarted below with the server's
                                        // times.
                                        if(CloudSession.sharedInstance().isFast) {
                                            stop();
                                        }

                                        CloudSession.sharedInstance().setGameDict(j_game);

                                        int state=MNJSON.intForKey(j_game, "s");
                                        int pta=CloudSession.sharedInstance().pta();
                                        if(pta==CloudSession.sharedInstance().ourColor()) {
                                            // ack_finish

                                            if(state==3) {
                                                final TGWS tgws=TGWS.sharedInstance();
                                                String url=tgws.urlWithAction("ack_finish&spel=1&id="+id_);
                                                tgws.doit(uivc_this, url, new TGWS.Callback() {
                                                    public void onResult(boolean success, String response) {
                                                        if(success) {
                                                            CloudSession.sharedInstance().tgws_ack_finish();
                                                        }
                                                    }
                                                });
                                            }

                                            // cloud_state 4 marks the finish as already handled,
                                            // so the game-over alert and GUI change happen only
                                            // once across later polls.
                                            if(state>=3&&cloud_state!=4) {
                                                cloud_state=4;
                                                cloudShowReason();
                                                cloudFinishGameGui();
                                            }
                                        }

                                        String moves=CloudSession.sharedInstance().moves();
                                        // A replay happens only when the move string changed. The
                                        // position is rewound to the root and the whole list is
                                        // played again.
                                        if(!NSString.isEqualToString(cloud_moves, moves)) {
                                            cloud_moves=moves;
                                            // replay the whole game from the root
                                            while(!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {
                                                JNI.ourPtrMoveBackward();
                                            }
                                            ArrayList<String> moves_array=CloudSession.arrayFromString(moves);
                                            int[] moveOut=new int[1];
                                            for(int i=0;i<moves_array.size();i++) {
                                                JNI.ascii2move(moves_array.get(i), moveOut);
                                                int m=moveOut[0];
                                                // A move equal to JNI.lastMove() is not played
                                                // again.
                                                if(m!=JNI.lastMove()) {
                                                    long dm=JNI.movelist(m);
                                                    JNI.ptrDoMove(JNI.ourPtr(), dm, false);
                                                    JNI.playmove(dm);
                                                    // Legal moves are regenerated after each move, so
                                                    // the next ascii2move/movelist lookup works on the
                                                    // position just reached.
                                                    JNI.legalMovegen();
                                                }
                                            }

                                            // The updated position is copied into
                                            // GameController.p_posdata once, after the whole
                                            // replay.
                                            JNI.ptrUpdate(JNI.ourPtr());
                                            JNI.posdataCopy(GameController.p_posdata);

                                            if(CloudSession.sharedInstance().isFast) {
                                                // Session times are multiplied by 1000 before they
                                                // go to the clock. Both increments are zeroed and
                                                // both clocks are set to these values before
                                                // start().
                                                int t1=CloudSession.sharedInstance().time1()*1000;
                                                int t2=CloudSession.sharedInstance().time2()*1000;
                                                JNI.timeInitSet(0, t1);
                                                JNI.timeInitSet(1, t2);
                                                JNI.timeIncSet(0, 0);
                                                JNI.timeIncSet(1, 0);
                                                JNI.gameClockSetType(0);
                                                JNI.gameClockSetTime(0, t1);
                                                JNI.gameClockSetTime(1, t2);
                                                start();
                                            }

                                            // Setting toolbarState to 0 after new moves makes
                                            // setToolbar below rebuild the toolbar for the new
                                            // position.
                                            animateLastMove();
                                            toolbarState=0;
                                        }

                                        setToolbar();

                                        // Poll timing restarts at 3 s after a successful game
                                        // fetch. A failed fetch keeps the grown interval.
                                        stopPollTimer();
                                        startPollTimer();
                                    }
                                    else {
                                        stopPollTimer();
                                        startPollTimer();
                                    }
                                }
                                else {
                                    createPollTimer();
                                }
                            }
                        });

                        b_moves_cntr_ok=true;
                    }
                    if(CloudSession.sharedInstance().chat_cntr()<chat_cntr) {
                        Log.v("", "poll chat_cntr: "+chat_cntr);
                        TGWS tgws=TGWS.sharedInstance();
                        // get_chat returns the full chat. The message list is cleared and rebuilt
                        // from the whole array rather than appended to.
                        String url=tgws.urlWithAction("get_chat&spel=1&id="+id_+"&side="+chatController.ourColor);
                        tgws.doit(BoardViewController.this, url, new TGWS.Callback() {
                            public void onResult(boolean success, String response) {
                                if(success) {
                                    JSONObject j=MNJSON.objectAtIndex(MNJSON.arrayFromString(response), 0);
                                    String chatString=MNJSON.stringForKey(j, "chat");
                                    int chat_cntr=MNJSON.intForKey(j, "cx");
                                    CloudSession.sharedInstance().tgws_chat_cntr(chatString, chat_cntr);
                                    
                                    chatController.chatArray=MNJSON.arrayFromString(chatString);
                                    chatController.adapterMessages.clear();
                                    for(int i=0;i<chatController.chatArray.length();i++) {
                                        // An entry that cannot be read is skipped; the rest are
                                        // still shown.
                                        try {
                                            JSONObject jsonObj=(JSONObject)chatController.chatArray.get(i);
                                            chatController.processMessage(jsonObj);
                                        }
                                        catch(JSONException e) {
                                        }
                                    }

                                    stopPollTimer();
                                    startPollTimer();
                                }
                                else {
                                    createPollTimer();
                                }
                            }
                        });

                        b_moves_cntr_ok=true;
                    }
                        
                    if(!b_moves_cntr_ok) {
                        createPollTimer();
                    }
                }
                else {
                    createPollTimer();
                }
            }
        });
    }

    /**
     * Steps back one ply and animates the last move forward, so the opponent's move is seen
     * moving. At the root nothing is animated and cloud_animation_n stays 0; otherwise it is 1.
     */
    private void animateLastMove() {
        cloud_animation_n=0;
        if(!JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {
            cloud_animation_n++;
            JNI.ourPtrMoveBackward();
            boardView.updateData();
            boardView.updatePiecesViews(true);
            boardView.setNeedsDisplay();
            // After stepping back, the current node's child holds the move being animated.
            long m=JNI.nodeM(JNI.nodeChild(JNI.ptrNode(JNI.ourPtr())));
            boardView.startComputerAnimationForward_mute(m, true);
        }
    }

    private MenuItem cloudOfferDrawMenuItem,cloudResignMenuItem,cloudAbortMenuItem;
    /**
     * Cloud actions are disabled while a request is in flight so a second finish cannot be sent.
     * They are enabled again only when the request fails.
     */
    private void disableCloudActions() {
        cloudAbortMenuItem.setEnabled(false);
        cloudResignMenuItem.setEnabled(false);
        cloudOfferDrawMenuItem.setEnabled(false);
        cloudClaimFlagButton.setEnabled(false);
    }

    private void enableCloudActions() {
        cloudAbortMenuItem.setEnabled(true);
        cloudResignMenuItem.setEnabled(true);
        cloudOfferDrawMenuItem.setEnabled(true);
        cloudClaimFlagButton.setEnabled(true);
    }

    private void setCloudDefaultToolbar() {
        final UIBarButtonItem item=new UIBarButtonItem(this);
        cloudChatButton=item;
        item.setImageResource(R.drawable.ic_action_chat);
        item.setContentDescription(MNKit.getString(R.string.kLoc_Chat));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloudChat();
            }
        });

        cloudAcceptDrawButton=UIBarButtonItem.titleButton(this, NSString.questionString(MNKit.getString(R.string.kLoc_Draw)));
        cloudAcceptDrawButton.setContentDescription(
                NSString.questionString(MNKit.getString(R.string.kLoc_Draw)));

        cloudAcceptDrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloudDrawOffer();
            }
        });

        cloudClaimFlagButton=UIBarButtonItem.titleButton(this, MNKit.getString(R.string.kLoc_Claim_flag));
        cloudClaimFlagButton.setContentDescription(MNKit.getString(R.string.kLoc_Claim_flag));

        cloudClaimFlagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloudClaimFlag();
            }
        });

        ArrayList<View> items;
        items=new ArrayList<View>();
        // pstate 1 is shown as a pending draw offer. The side that may move gets an accept button;
        // the other side sees a label with no action.
        if(CloudSession.sharedInstance().pstate()==1) {
            if(CloudSession.sharedInstance().weMayMove()) {
                items.add(UIBarButtonItem.space(this));
                items.add(cloudAcceptDrawButton);
            }
            else {
                items.add(UIBarButtonItem.space(this));
                Button item=UIBarButtonItem.titleButton(this,
                        MNKit.getString(R.string.kLoc_Draw_offered));
                items.add(item);
            }
        }
        // The claim-flag button is created anew on every rebuild, so its enabled state resets with
        // each toolbar.
        if(CloudSession.sharedInstance().mayClaimFlag) {
            items.add(UIBarButtonItem.space(this));
            items.add(cloudClaimFlagButton);
        }
        // The chat button always comes last, whatever else is shown.
        items.add(UIBarButtonItem.space(this));
        items.add(cloudChatButton);
        setToolbarItems(items);


    }

    /**
     * Builds the cancel/confirm toolbar. The shared flag lets only the first tap on either button
     * act, once per toolbar build.
     */
    private void setCloudSendToolbar() {
        Button cancelItem=UIBarButtonItem.titleButton(this, MNKit.getString(R.string.kLoc_APPLE_Cancel));
        Button confirmItem=UIBarButtonItem.titleButton(this, MNKit.getString(R.string.kLoc_Confirm));

        sendButtonsEnabled=true;

        cancelItem.setContentDescription(MNKit.getString(R.string.kLoc_APPLE_Cancel));
        cancelItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled at once so a cancel cannot follow a confirm or the
                // reverse.
                cancelItem.setEnabled(false);
                confirmItem.setEnabled(false);
                if(sendButtonsEnabled) {
                    sendButtonsEnabled=false;
                    handleCloudCancel();
                }
            }
        });

        confirmItem.setContentDescription(MNKit.getString(R.string.kLoc_Confirm));
        confirmItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelItem.setEnabled(false);
                confirmItem.setEnabled(false);
                if(sendButtonsEnabled) {
                    sendButtonsEnabled=false;
                    handleCloudSend();
                }
            }
        });

        ArrayList<View> items;
        items=new ArrayList<View>();
        items.add(UIBarButtonItem.space(this));
        items.add(cancelItem);
        items.add(UIBarButtonItem.space(this));
        items.add(confirmItem);
        items.add(UIBarButtonItem.space(this));
        setToolbarItems(items);
    }

    private void setCloudEmptyToolbar() {
        final UIBarButtonItem item=new UIBarButtonItem(this);
        cloudChatButton=item;
        item.setImageResource(R.drawable.ic_action_chat);
        item.setContentDescription(MNKit.getString(R.string.kLoc_Chat));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloudChat();
            }
        });

        ArrayList<View> items;
        items=new ArrayList<View>();
        items.add(UIBarButtonItem.space(this));
        items.add(cloudChatButton);
        setToolbarItems(items);
    }

    private void handleCloudAbort() {
        {
            // Aborting is allowed only before ply 6; later an error alert is shown instead.
            if(CloudSession.sharedInstance().ply()>=6) {
                String title=MNKit.getString(R.string.kLoc_Error);
                String message=MNKit.getString(R.string.kLoc_Abort_game_error);

                UIAlertView alertView=new UIAlertView(this);
                alertView.setTitle(title);
                alertView.setMessage(message);
                alertView.setPositiveButton(MNKit.getString(R.string.kLoc_Dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                    }
                });
                alertView.setIcon(android.R.drawable.ic_dialog_alert);
                alertView.show();
            }
            else {
                String title=NSString.questionString(MNKit.getString(R.string.kLoc_Abort));
                String message=MNKit.getString(R.string.kLoc_Abort_question);
                TGWS.sharedInstance();

                UIAlertView alertView=new UIAlertView(this);
                alertView.setTitle(title);
                alertView.setMessage(message);
                {
                    alertView.setPositiveButton(R.string.kLoc_Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            handleCloudDoAbort();
                        }
                    });
                }
                {
                    alertView.setNegativeButton(R.string.kLoc_No, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                        }
                    });
                }
                alertView.setIcon(android.R.drawable.ic_dialog_alert);
                alertView.show();
            }
        }
    }

    private int cloud_result=0;

    private void handleCloudDoAbort() {
        disableCloudActions();
        int who=(CloudSession.sharedInstance().ourColor());
        // Reason 4 is also the pstate that cloudShowReason reports as aborted.
        int reason=4;
        // Kept in a field so the reply callback passes the same result to tgws_finish_game.
        cloud_result=(0);
        int id_=CloudSession.sharedInstance().game_id;
        TGWS tgws=TGWS.sharedInstance();
        String url=tgws.urlWithAction("finish_game&spel=1&id="+id_+"&who="+who+"&reason="+reason+"&result="+cloud_result);
        tgws.doit(uivc_this, url, new TGWS.Callback() {
            public void onResult(boolean success, String response) {
                if(success) {
                    JSONObject j=MNJSON.objectFromString(response);

                    // Only retval 0 finishes the game locally. Any other value leaves the cloud
                    // actions disabled.
                    int retval=MNJSON.intForKey(j, "retval");
                    switch(retval) {
                        case 0:
                            // The board stops taking input before the finished game is saved and
                            // the opponent is notified.
                            boardView.active=false;
                            CloudSession.sharedInstance().tgws_finish_game(cloud_result);
                            cloudFinishGameGui();
                            CloudSession.sharedInstance().saveGame();

                            String user=CloudSession.sharedInstance().opponent;
                            CloudSession.sharedInstance().sendAbortNotificationToUser(user);

                            // The alert uses the ratings in this reply, not the session's stored
                            // values.
                            cloudShowGameOver(j);
                            setToolbar();
                            break;
                    }
                }
                else {
                    enableCloudActions();
                }
            }
        });
    }

}
