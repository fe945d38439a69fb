package eu.ixnoria.tjesgames;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import eu.ixnoria.cloud.CloudSession;
import eu.ixnoria.lib.foundation.NSIndexPath;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.foundation.NSTimer;
import eu.ixnoria.lib.mnkit.MNDisplay;
import eu.ixnoria.lib.mnkit.MNFileSelectorDelegate;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNTextOverlay;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UIBarButtonItem;
import eu.ixnoria.lib.uikit.UIFont;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UINavigationBar;
import eu.ixnoria.lib.uikit.UITableView;
import eu.ixnoria.lib.uikit.UITableViewCell;
import eu.ixnoria.lib.uikit.UITableViewDataSource;
import eu.ixnoria.lib.uikit.UITableViewDefaultCell;
import eu.ixnoria.lib.uikit.UITableViewDelegate;
import eu.ixnoria.lib.uikit.UITableViewSubtitleCell;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.ChessOpeningsProvider;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.TablebasesEntry;
import eu.ixnoria.tjesgameschess.TablebasesProvider;
import eu.ixnoria.tjesgameschess.fics.FICS;
import eu.ixnoria.tjesgameschess.fics.FICSObserveDelegate;
import eu.ixnoria.tjesgameschess.fics.FICSPlayDelegate;
import java.util.ArrayList;
import java.util.TimerTask;

public class BoardViewController extends UIViewController
implements BoardDelegate, PtmDelegate, EngineDelegate, ClockDelegate, TablebasesProviderDelegate, NewGameDelegate,
FICSObserveDelegate, FICSPlayDelegate, MNFileSelectorDelegate,
GamesDelegate, GameControllerListener
{
	public int kind;
	public boolean showMenu = true;
	
	private UINavigationBar navbar;
	private UIView v;
	private boolean isButtonsBlocked;
	private int toolbarState;
	
	private MenuItem menuItem_Last_move;
	private UILabel last_move_label;
	
	private UILabel[] _timeLabel;
	private FigurinesView[] figurinesView;
	
	private PtmItem ptmItem;
	private MenuItem setupMenuItem;
	private MenuItem newGameMenuItem;
	private MenuItem saveGameMenuItem;
	private MenuItem loadGameMenuItem;
	private MenuItem rotateBoardMenuItem;
	private MenuItem exportPxnMenuItem;
	private MenuItem exportImageMenuItem;
	private MenuItem cloudAbortMenuItem;
	private MenuItem cloudResignMenuItem;
	private MenuItem cloudOfferDrawMenuItem;
	private MenuItem ficsResignMenuItem;
	private MenuItem ficsOfferDrawMenuItem;
	private MenuItem ficsRequestTakebackMenuItem;
	private MenuItem ficsRequestAdjournMenuItem;
	private MenuItem ficsRequestAbortMenuItem;
	private MenuItem ficsClaimFlagMenuItem;
	
	private boolean delayedPoll;
	private boolean pushed;
	private NSTimer cloudAnimationTimer;
	private int cloud_animation_n;
	private UITableView tableView;
	
	private UILabel _clockSet;
	private UILabel _clockStart;
	private UILabel _clockStop;
	private MNTextOverlay textOverlay;
	private UILabel commentLabel;
	
	private PlayBoardView boardView;
	private Figurines figurines;
	private ChessOpeningsProvider openingsProvider;
	private TablebasesProvider tablebasesProvider;
	
	private EPD puzzleEpd;
	private String puzzleTitle;
	private String puzzleHint;
	private boolean puzzleHasNext;
	
	private boolean uitstapje;
	private static BoardViewController analyzeViewController = null;

	
	private void configureEpd_title_hint_hasNext(EPD epd, String title, String hint, boolean hasNext) {
		
		puzzleEpd = epd;
		puzzleTitle = title;
		puzzleHint = hint;
		puzzleHasNext = hasNext;
			
		boardView.active = true;
		
		// The variant is reset before the game starts from the FEN. flip is read afterwards
		// because side() must reflect the new position.
		JNI.variantSet(0);
		String fen = puzzleEpd.fen;
		GameController.startNewGame(fen);
		Settings.flip = JNI.side() == 1;
		
		if (puzzleHint!=null) {
			
			UIBarButtonItem item = new UIBarButtonItem(this);
			item.setImageResource(R.drawable.ic_action_accounts);
			item.setContentDescription(MNKit.getString(R.string.kLoc_Hint));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					handlePuzzleHint();
				}
			});
					
			ArrayList<View> items = new ArrayList<View>();
			items.add(UIBarButtonItem.space(this));
			items.add(item);
			items.add(UIBarButtonItem.space(this));

			setToolbarItems(items);
		
		}
		else {
			
			// An empty list removes a hint button left over from a previous puzzle.
			ArrayList<View> items = new ArrayList<View>();	
			setToolbarItems(items);
			
		}
	
	}
	
	private void handlePuzzleHint() {
		String title = MNKit.getString(R.string.kLoc_Hint);
		String message = puzzleHint;
		UIAlertView avc = new UIAlertView(this);
		avc.setTitle(title);
		avc.setMessage(message);
		// The button has no action, so it only closes the dialog.
		avc.setPositiveButton(NSString.exclamationString(MNKit.getString(R.string.kLoc_Thanks)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		avc.setIcon(android.R.drawable.ic_dialog_alert);
		avc.show();
	}
	
	private void handlePuzzleAgain() {
	}
	
	private void handlePuzzleNext() {
	}
	
	private void handlePuzzleDone() {
	}
	
	public void initScreen() {
		
		v = new UIView(this);
		view.addView(v);
		
		boardView = new PlayBoardView(this, kind);
		boardView.delegate = this;
		// Kinds 10 and 17 (observe and demo) never accept moves from the board.
		boardView.active = (kind!=10 && kind!=17);
		
		if (kind==8) {
			
			int sideWeAre = CloudSession.sharedInstance().ourColor();
			// For cloud games the board is oriented to our colour and stays inactive while it is
			// not our turn.
			Settings.flip = sideWeAre==1;
			
			if (!CloudSession.sharedInstance().weMayMove()) {	
				boardView.active = false;
			}
			
		}
		
		ptmItem = new PtmItem(this);
		ptmItem.delegate = this;
		
		// Kinds 13, 14 and 15 get no figurines, so figurinesView is not filled for them.
		if (kind!=13 && kind!=14 && kind!=15) {
			figurines = new Figurines(this, boardView);
			figurinesView[0] = figurines.viewForSide(0);
			figurinesView[1] = figurines.viewForSide(1);			
		}
		
		_timeLabel[0] = new UILabel(this);
		_timeLabel[0].setGravity(Gravity.CENTER);
		
		_timeLabel[1] = new UILabel(this);
		_timeLabel[1].setGravity(Gravity.CENTER);
		
		_clockSet = new UILabel(this) {
			@Override
			public void handleClick() {
				handleTapClockSet();
			}
		};
		_clockSet.setGravity(Gravity.CENTER);
		_clockSet.setText("set");
		
		_clockStart = new UILabel(this) {
			@Override
			public void handleClick() {
				handleTapClockStart();
			}
		};
		_clockStart.setGravity(Gravity.CENTER);
		_clockStart.setText("start");
		
		_clockStop = new UILabel(this) {
			@Override
			public void handleClick() {
				handleTapClockStop();
			}
		};
		_clockStop.setGravity(Gravity.CENTER);
		_clockStop.setText("stop");
		_clockStop.setHidden(true);
		
		commentLabel = new UILabel(this);
		commentLabel.setGravity(Gravity.CENTER);
		
		if (kind==11) {
			// The static reference keeps the most recent analyze screen reachable after this one
			// is replaced.
			BoardViewController.analyzeViewController = this;
		}
		
		tableView = new UITableView(this);
		tableView.setDataSource( new UITableViewDataSource() {	
			
			@Override
			public int numberOfRowsInSection(int section) {
				int result = 0;
				if (kind==13) {
					result = openingsProvider.count();
				}
				else if (kind==14) {
					result = tablebasesProvider.count();
				}
				return result;
			}

			@Override
			public View cellForRowAtIndexPath(NSIndexPath indexPath) {
				View result = null;
				UITableViewCell cell = null;
				int section = indexPath.section();
				int row = indexPath.row();
				if (kind==13) {
					OpeningsMove obj = openingsProvider.moves.objectAtIndex(row);
					cell = new UITableViewDefaultCell(BoardViewController.this);
					// When side is not 0, the move gets a "... " prefix, the usual notation for
					// the second player's move.
					String pre = JNI.side()==0 ? "" : "... ";
					// Share of this move in the openings total, rounded half up: 37 of 200 gives
					// 18.5 + 0.5, shown as 19%.
					cell.textLabel.setText(pre + obj.s + " (" +  ((int)(0.5f + 100 * (float)obj.num/(float)openingsProvider.total)) + "%)");
				}
				else if (kind==14) {
					TablebasesEntry obj = tablebasesProvider.moves.objectAtIndex(row);
					int number_of_steps = obj.steps;
					cell = new UITableViewSubtitleCell(BoardViewController.this);
					// The sign of steps picks the background: positive, negative and zero each get
					// their own fully opaque colour.
					if (number_of_steps>0) {
						cell.setBackgroundColor(0xFFCCFFCC);
					}
					else if (number_of_steps<0) {
						cell.setBackgroundColor(0xFFFFCCCC);
					}
					else {
						cell.setBackgroundColor(0xFFCCCCFF);
					}
					String pre = JNI.side()==0 ? "" : "... ";
					cell.textLabel.setText(pre + obj.s);
					cell.detailTextLabel.setText(tablebasesProvider.text(row));
				}
				result = cell;
				return result;
			}
		});
				
		tableView.setDelegate(new UITableViewDelegate() {	
			@Override
			public void didSelectRowAtIndexPath(UITableView tableView, View view, NSIndexPath indexPath) {
				int section = indexPath.section();
				int row = indexPath.row();
				if (kind==13) {
					boardView.clearLastMove();
					boardView.deselectSquare();
					OpeningsMove obj = openingsProvider.moves.objectAtIndex(row);
					long m = obj.m;
					// Order matters: the move is applied to our pointer, the game record and the
					// legal move list before the provider is cleared and the table reloaded. This
					// keeps the next controller update from showing rows for the old position.
					JNI.ptrDoMove(JNI.ourPtr(), m, true); 
					JNI.ptrUpdate(JNI.ourPtr());	
					JNI.gamePlaymove(m);
					JNI.legalMovegen();
					openingsProvider.clear();
					tableView.reloadData();
					GameController.sharedInstance().update(BoardViewController.this);
				}
				if (kind==14) {
					boardView.clearLastMove();
					boardView.deselectSquare();
					TablebasesEntry obj = tablebasesProvider.moves.objectAtIndex(row);
					long m = obj.m;
					JNI.ptrDoMove(JNI.ourPtr(), m, true); 
					JNI.ptrUpdate(JNI.ourPtr());	
					JNI.gamePlaymove(m);
					JNI.legalMovegen();
					tablebasesProvider.clear();
					tableView.reloadData();
					GameController.sharedInstance().update(BoardViewController.this);
				}
			}
		});
		
		
		textOverlay = new MNTextOverlay(this);
		textOverlay.setHidden(true);
			
	}
	
	@Override
	public void configureScreen(Configuration newConfig) {
		super.configureScreen(newConfig);
		// The container and navbar are emptied first, so repeated calls from
		// onConfigurationChanged rebuild the layout instead of adding to it.
		v.removeAllViews();
		if (navbar!=null) {
			navbar.removeAllViews();
		}
		view.setBackgroundColor(0xFFDDDDDD);
		if (kind==7) {
			configureView_Official(newConfig);
		}
		else if (kind==8) {
			if (!CloudSession.sharedInstance().isFast) {
				configureView_Cloud_Slow(newConfig);
			}
			else {
				configureView_Cloud_Fast(newConfig);
			}
		}
		else if (kind==10) {
			configureView_FICSObserve(newConfig);
		}
		else if (kind==9) {
			configureView_FICSPlay(newConfig);
		}
		else if (kind==11) {
			configureView_Analyze(newConfig);
		}
		else if (kind==12) {
			configureView_Annotation(newConfig);
		}
		else if (kind==13) {
			configureView_Openings(newConfig);
		}
		else if (kind==14) {
			configureView_Tablebases(newConfig);
		}
		else if (kind==17) {
			configureView_Demo(newConfig);
		}
		else {
			configureView_Play(newConfig);
		}
		GameController.sharedInstance().update(this);
	}
	
	
	
	@Override
	public void viewDidAppear() {
		// When uitstapje is set, this appearance only clears it and skips polling, clock start and
		// animation. viewDidDisappear likewise skips stopping clocks and timers while it is set,
		// so they run on across that excursion.
		if (uitstapje) {
			uitstapje = false;
		}
		else {
			delayedPoll = false;
			update();
			// The clock is started only outside phase 1, with clocks in use, for kinds 6, fast
			// cloud 8 and 9. viewDidDisappear also stops kind 7, which is never started here.
			if (GameController.phase!=1) {
				if (JNI.useClockGet()) {
					boolean should_start = false;
					if (kind==6) {
						should_start = true;
					}
					if (kind==8 && CloudSession.sharedInstance().isFast) {
						should_start = true;
					}
					if (kind==9) {
						should_start = true;
					}
					if (should_start) {
						start();
					}
				}
			}
			
			if (kind==8) {
				cloud_animation_n = 0;
				boolean needs_to_move = CloudSession.sharedInstance().weMayMove();
				// Step back over the moves made since our last turn, so they can be replayed as an animation
				while (true) {
					if (JNI.nodeIsRoot(JNI.ptrNode(JNI.ourPtr()))) {
						break;
					}
					cloud_animation_n++;
					JNI.ourPtrMoveBackward();
					// needs_to_move flips on every ply stepped back, so it is true again each time
					// the replay reaches a position where we were to move. The loop stops there
					// unless lastMove equals firstMove+1, and it always stops at the root.
					if (needs_to_move) {
						needs_to_move = false;
					}
					else {
						needs_to_move = true;
					}
					if (needs_to_move && JNI.lastMove()!=JNI.firstMove()+1) {
						break;
					}
				}
				// With at least one ply stepped back, the board is redrawn at the earlier position
				// and the next move is animated after 0.2 seconds. The poll timer is only started
				// directly when nothing is replayed. delayedPoll marks the replay case.
				if (cloud_animation_n>0) {
					boardView.updateData();
					boardView.updatePiecesViews(true);
					boardView.setNeedsDisplay();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							// TimerTask runs off the UI thread, so the board animation is posted
							// back to it.
							runOnUiThread(new Runnable() {
								public void run() {
									// The move to animate is the child of the node the pointer now
									// sits on, which is the first ply that was stepped back over.
									long m = JNI.nodeM(JNI.nodeChild(JNI.ptrNode(JNI.ourPtr())));
									boardView.startComputerAnimationForward_mute(m, true);
								}
							});
						}
					};
					delayedPoll = true;
					double delay = 0.2;
					cloudAnimationTimer = NSTimer.timerWithTimeInterval_task_repeats(delay, task, false);
				}
				else {
					startPollTimer();
				}
				if (CloudSession.sharedInstance().showReason) {
					CloudSession.sharedInstance().showReason = false;
					cloudShowReason();
				}
			}
			
			// pushed makes the observe delegate, visibility flag and unlock run on the first
			// appearance only.
			if (!pushed) {
				if (kind==10) {
					Log.v("Tjesgames", "DID APPEAR");
					FICS.fics.observeDelegate = this;	
				}
				if (kind==9 || kind==10) {
					GameController.ficsPlayingScreenVisible = true;
					unlock();
				}
				pushed = true;
			}
			
			if (kind==17) {
				// Each appearance of the demo screen starts the engine thinking in demo mode.
				Engine engine = Engine.engine(this, this);
				engine.demoMode = true;
				engine.startThink();
			}
			
		}
	}
	
	@Override
	public void viewDidDisappear() {
		if (!uitstapje) {
			if ((kind==7 || kind==9 || kind==6 || (kind==8 && CloudSession.sharedInstance().isFast)) && JNI.useClockGet()) {
				stop();
			}
			if (kind==8) {
				stopPollTimer();
			}
			if (kind==9 || kind==10) {
				GameController.ficsPlayingScreenVisible = false;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configureScreen(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		if (kind==10) {
			handleObserveDone();
			finishObserve();
		}
		else {
			if (kind==9) {
				// While a FICS game is in phase 0, back is ignored entirely.
				if (GameController.phase==0) {
					return;
				}
				// isButtonsBlocked suppresses both the done action and leaving the screen.
				if(!isButtonsBlocked) {
					actionDone();
				}
			}
			if (!isButtonsBlocked) {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The last-move label and side-to-move item are added for every kind and always shown as
		// actions. Selecting the label does nothing.
		MenuItem item1 = menu.add("");
		menuItem_Last_move = item1;
		item1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		last_move_label = new UILabel(this);
		last_move_label.setFont(UIFont.boldSystemFontOfSize(16.0f * MNDisplay.scale));
		item1.setActionView(last_move_label);
		
		ptmItem.menuItem = menu.add("");
		ptmItem.setSide();
		ptmItem.menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		// The demo screen gets only those two items.
		if (kind==17) {
			return super.onCreateOptionsMenu(menu);
		}
		if (showMenu) {
			if (kind==8) {
				if (toolbarState==0) {
					cloudAbortMenuItem = menu.add(R.string.kLoc_Abort_game);
					cloudResignMenuItem = menu.add(R.string.kLoc_Resign);
					cloudOfferDrawMenuItem = menu.add(R.string.kLoc_Offer_a_draw);
				}
			}
			else if (kind==9) {	
				ficsResignMenuItem = menu.add(R.string.kLoc_Resign);
				ficsOfferDrawMenuItem = menu.add(R.string.kLoc_Offer_a_draw);
				ficsRequestTakebackMenuItem = menu.add(R.string.kLoc_Request_takeback);
				// Adjournment is offered only when neither we nor the opponent is a guest.
				if (!FICS.fics.guest && !FICS.fics.opponent.isGuest) {
					ficsRequestAdjournMenuItem = menu.add(R.string.kLoc_Request_adjournment);
				}
				ficsRequestAbortMenuItem = menu.add(R.string.kLoc_Request_abort);
				// Claiming a win on time is added only while fics_claim_flag is off.
				if (!Settings.fics_claim_flag) {
					ficsClaimFlagMenuItem = menu.add(R.string.kLoc_Claim_win_on_time);
				}
			}
			else if (kind==10) {
				rotateBoardMenuItem = menu.add(R.string.kLoc_Rotate_board);
			}
			else {		
				if (kind==14) {
					setupMenuItem = menu.add(R.string.kLoc_Setup);
				}
				newGameMenuItem = menu.add(R.string.kLoc_New_game);
				saveGameMenuItem = menu.add(R.string.kLoc_Save_game);
				loadGameMenuItem = menu.add(R.string.kLoc_Load_game);
				rotateBoardMenuItem = menu.add(R.string.kLoc_Rotate_board);
				String arg = "PGN";
				exportPxnMenuItem = menu.add(NSString.arrayArg(R.string.kLoc_PXN_to_Clipboard, new String[]{arg}));
				exportImageMenuItem = menu.add(R.string.kLoc_Export_IMG);
			}
		}
		update();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Fields for items not added for this kind stay null and never equal the selected item, so
		// the checks can run in any order.
		if (item==menuItem_Last_move) {
			return true;
		}
		if (item==ptmItem.menuItem) {
			handlePtm();
			return true;
		}
		if (item==cloudAbortMenuItem) {
			handleCloudAbort();
			return true;
		}
		if (item==cloudResignMenuItem) {
			handleCloudResign();
			return true;
		}
		if (item==cloudOfferDrawMenuItem) {
			handleCloudOfferDraw();
			return true;
		}

		if (item==ficsResignMenuItem) {
			handleFicsResign();
			return true;
		}
		if (item==ficsOfferDrawMenuItem) {
			handleFicsOfferDraw();
			return true;
		}
		if (item==ficsRequestTakebackMenuItem) {
			handleFicsRequestTakeback();
			return true;
		}
		if (item==ficsRequestAdjournMenuItem) {
			handleFicsRequestAdjourn();
			return true;
		}
		if (item==ficsRequestAbortMenuItem) {
			handleFicsRequestAbort();
			return true;
		}
		if (item==ficsClaimFlagMenuItem) {
			handleFicsClaimFlag();
			return true;
		}
		
		if (item==setupMenuItem) {
			handleSetup();
			return true;
		}
		
		if (item==newGameMenuItem) {
			handleNewGame();
			return true;
		}
		if (item==saveGameMenuItem) {
			handleSaveGame();
			return true;
		}
		if (item==loadGameMenuItem) {
			handleLoadGame();
			return true;
		}
		if (item==rotateBoardMenuItem) {
			handleRotateBoard();
			return true;
		}
		if (item==exportPxnMenuItem) {
			handleExportPxnToClipboard();
			return true;
		}
		if (item==exportImageMenuItem) {
			handleExportBoardToStorage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
