/*
 * Draws a playable chess board over BaseBoardView and turns touches into moves. It keeps its own
 * native copy of the position (_posdata), and updatePiecesViews turns that copy into one image
 * view per occupied square inside piecesView. Moves are animated forward or backward with
 * TranslateAnimation, and the animation callbacks are posted back to the view and handed on to the
 * delegate. Touches drive a small state machine: touchesBegan picks a state from where the finger
 * lands, touchesMoved drags the selected piece, and touchesEnded resolves a move through
 * moveAttempt, smartAttempt or promoAttempt before calling delegate.doMove. While a FICS game has
 * the opponent's colour to move, touches are ignored and finished user moves are written to the
 * server.
 */
package eu.ixnoria.tjesgames;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import eu.ixnoria.lib.coregraphics.CGPoint;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNSoundPool;
import eu.ixnoria.lib.uikit.UIAlertView;
import eu.ixnoria.lib.uikit.UIColor;
import eu.ixnoria.lib.uikit.UIImageView;
import eu.ixnoria.lib.uikit.UILabel;
import eu.ixnoria.lib.uikit.UIView;
import eu.ixnoria.tjesgameschess.JNI;
import eu.ixnoria.tjesgameschess.R;
import eu.ixnoria.tjesgameschess.fics.FICS;

/**
 * Board view with pieces, an optional legal-move overlay, an optional tutorial overlay and a
 * game-over label stacked in that order, so the label draws above everything else.
 */
public class PlayBoardView extends BaseBoardView {
	
	/**
	 * Move key (from and to squares only, no promotion piece) kept while the promotion dialog is
	 * open; handlePromotion reads it once a piece is chosen.
	 */
	private long promo_m;
	
	private Activity activity;
	
	/**
	 * Touch state: 0 idle, 1 pressed an own movable piece, 2 pressed elsewhere while idle, 3 piece
	 * selected and wiggling, 4 pressed the selected piece again, 5 pressed another square while a
	 * piece is selected.
	 */
	public int state;
	
	/**
	 * Finger offset from the centre of the touched square. It is null when the touch began off the
	 * board or was rejected, and touchesMoved and touchesEnded then return at once.
	 */
	public CGPoint touch_offset;
	
	public BoardDelegate delegate;
	
	/**
	 * Move most recently handed to an animation start; the end callbacks report it to the delegate
	 * or to FICS.
	 */
	public long animated_move;
	
	/**
	 * Shared by all instances; the first constructor creates it and loads the tap sound.
	 */
	private static MNSoundPool soundPool = null;
	private static int tapSoundId;
	
	private UILabel gameOverView;

	/**
	 * Filled by updateData from the global position and freed in finalize.
	 */
	private long _posdata; // This is the instance copy of the global posdata
	
	public UIView piecesView;

    public LegalBoardView legalView;
    public TutorialBoardView tutorialView;
	
	/**
	 * Kind 7 gets no legal-move overlay, so every use of legalView checks for null; only kind 16
	 * gets the tutorial overlay.
	 */
	public PlayBoardView(Activity activity, int kind) {
		super(activity,kind);
		this.kind = kind;
		this.activity = activity;
		Context context = activity;
		if (soundPool == null) {
			soundPool = new MNSoundPool();
			tapSoundId = soundPool.load(context, R.raw.tap);
		}
		piecesView = new UIView(context);
		// The pieces layer ignores touches so that this view's touch handlers receive them.
		piecesView.userInteractionEnabled = false;
		this.addSubview(piecesView);
        if (this.kind != 7) {
            legalView = new LegalBoardView(context);
            legalView.setVisibility(View.INVISIBLE);
            this.addSubview(legalView);
        }
        if (this.kind == 16) {
            tutorialView = new TutorialBoardView(context);
            this.addSubview(tutorialView);
        }
		// initialize labels
		gameOverView = new UILabel(context);
		gameOverView.setGravity(Gravity.CENTER);
		gameOverView.setTextColor(UIColor.darker(0xFF7B68EE, 0.20f));
		this.addSubview(gameOverView);
		// The native buffer must exist and hold the current position before updatePiecesViews
		// reads it.
		_posdata = JNI.posdataCreate();
		JNI.posdataCopy(_posdata);
	}
	
	public void playTickSound() {
		soundPool.play(tapSoundId);		
	}
	
	/**
	 * Value is in seconds; the callers multiply by 1000 to get the milliseconds TranslateAnimation
	 * expects.
	 */
	public float animationDuration() {
		return (Settings.fastAnimation ? 0.2f : 0.4f);
	}
	
	/**
	 * The user has already dragged or tapped the piece into place, so both callbacks run at once
	 * and the FICS send and the delegate notice happen synchronously.
	 */
	public void startUserAnimationForward(long m) {
		if (Settings.useSound) playTickSound();
		// no animation for us
		animated_move = m;
		userAnimationForwardStarted();
		userAnimationForwardEnded();
	}
	
	/**
	 * Maps the move's squares to view cells. Files mirror when flipped and ranks mirror when not
	 * flipped, because row 0 is at the top. For example, x 4 and y 1 on an unflipped board give
	 * view cell 4, 6.
	 */
	public void startComputerAnimationForward_mute(long m, boolean mute) {
        if (!mute && Settings.useSound) playTickSound();
		animated_move = m;
		byte st,en; // start en end sq
		int x0,x1,y0,y1, rookx0, rookx1, rooky0, rooky1; // start end en rook coords
		int px0, py0, px1, py1; // view coords
		byte p0, p1; // piece p0 and p1 (promotion piece)
		boolean flipped = isFlipped();
		UIImageView v;
		UIImageView rookView = null;
		boolean castle,ep;
		ep = false; // en-passant
		st = (byte) JNI.SQFR(m);
		en = (byte) JNI.SQTO(m);
		x0 = JNI.SQX(st);
		y0 = JNI.SQY(st);
		x1 = JNI.SQX(en);
		y1 = JNI.SQY(en);
		p0 = (byte) JNI.PIFR(m);
		p1 = (byte) JNI.PITO(m);
		castle = false;
		rookx0 = rookx1 = rooky0 = rooky1 = -1;
		px0 = (flipped ? 7 - x0 : x0);
		py0 = (flipped ? y0 : 7 - y0);
		px1 = (flipped ? 7 - x1 : x1);
		py1 = (flipped ? y1 : 7 - y1);
		// white king side castling (e1-g1)
		if (m == 67510272L) {
			castle = true;
			px0 = JNI.initialKingX();
			py0 = 0;
			px1 = 6;
			py1 = 0;
			rookx0 = JNI.initialRook1X();
			rooky0 = 0;
			rookx1 = 5;
			rooky1 = 0;
		}
		// black king side castling (e8-g8)
		if (m == 1010704384L) {
			castle = true;
			px0 = JNI.initialKingX();
			py0 = 7;
			px1 = 6;
			py1 = 7;
			rookx0 = JNI.initialRook1X();
			rooky0 = 7;
			rookx1 = 5;
			rooky1 = 7;
		}
		// white queen side castling (e1-c1)
		if (m == 67248128L) {
			castle = true;
			px0 = JNI.initialKingX();
			py0 = 0;
			px1 = 2;
			py1 = 0;
			rookx0 = JNI.initialRook0X();
			rooky0 = 0;
			rookx1 = 3;
			rooky1 = 0;
		}
		// black queen side castling (e8-c8)
		if (m == 1010442240L) {
			castle = true;
			px0 = JNI.initialKingX();
			py0 = 7;
			px1 = 2;
			py1 = 7;
			rookx0 = JNI.initialRook0X();
			rooky0 = 7;
			rookx1 = 3;
			rooky1 = 7;
		}
		// initialize animations
		byte en_sq;
		byte rook_sq;
		// rook_sq is computed before the rook coordinates are mapped to view cells, so it indexes
		// the board square in imageView.
		if (castle) {
			rook_sq = (byte) JNI.SQ(rookx0, rooky0);
			rookView = imageView[rook_sq];
			piecesView.bringSubviewToFront(rookView);
		}
		// Raising the moving piece keeps it above the others while it slides across them.
		piecesView.bringSubviewToFront(imageView[st]);
		// pawn capturing onto an empty square: en passant
		if ((p0 == JNI.PAWN_BIT) && ((st ^ en) & 7) != 0) {
			if (p1 == 0) ep = true;
		}
		if (ep) {
			// captive pawn
			en_sq = (byte) ((st & 0x38) | px1);
			v = imageView[en_sq];
		}
		// Maps the rook's board coordinates to view cells with the same flip rule used for the
		// source and target squares.
		if (castle) {
			if (flipped) {
				px0 = 7 - px0;
			}
			if (flipped) {
				px1 = 7 - px1;
			}
			if (flipped) {
				rookx0 = 7 - rookx0;
			}
			if (!flipped) {
				rooky0 = 7 - rooky0;
			}
			if (flipped) {
				rookx1 = 7 - rookx1;
			}
			if (!flipped) {
				rooky1 = 7 - rooky1;
			}
			// Offsets are the cell distance times the cell size. For example, a rook going from
			// view column 7 to 5 with dx 40 slides by -80 px.
			Animation anim_a =  new TranslateAnimation(0, (rookx1-rookx0) * dx, 0, (rooky1-rooky0) * dy);
			anim_a.setDuration((long)(1000*animationDuration()));
			anim_a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {	
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			rookView.startAnimation(anim_a);
		}
		
		int board_x = ox + b + (dx * px1);
		int board_y = oy + (dy * py1);
		
		// Only the moving piece's listener reports start and end; the rook animation's listener
		// does nothing.
		Animation anim =  new TranslateAnimation(0,(px1-px0) * dx,0,(py1-py0) * dy);
		anim.setDuration((long)(1000*animationDuration()));
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting defers the delegate call to the view's message queue instead of running
				// it inside the animation callback.
				PlayBoardView.this.post(new Runnable() {
					@Override
					public void run() {
						computerAnimationForwardEnded();
					}
				});

			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				PlayBoardView.this.post(new Runnable() {
					@Override
					public void run() {
						computerAnimationForwardStarted();
					}
				});
			}
		});
		imageView[st].startAnimation(anim);

	}

	/**
	 * Reloads the global position into the native copy and rebuilds the changed pieces first. It
	 * then plays the move in reverse: each animation starts displaced by the move distance and
	 * ends at offset 0.
	 */
	public void startComputerAnimationBackward(long m) {
		JNI.posdataCopy(GameController.p_posdata);
		updateData();
		updatePiecesViews(false);
		
		byte st,en; // start en end sq
		int x0,x1,y0,y1, rookx0, rookx1, rooky0, rooky1; // start end en rook coords
		int px0, py0, px1, py1; // view coords
		byte p0, p1; // piece p0 and p1 (promotion piece)
		boolean flipped = isFlipped();
		UIImageView v;
		UIImageView rookView = null;
		boolean castle,ep;
		ep = false; // en-passant
		st = (byte) JNI.SQFR(m);
		en = (byte) JNI.SQTO(m);
		x0 = JNI.SQX(st);
		y0 = JNI.SQY(st);
		x1 = JNI.SQX(en);
		y1 = JNI.SQY(en);
		p0 = (byte) JNI.PIFR(m);
		p1 = (byte) JNI.PITO(m);
		castle = false;
		rookx0 = rookx1 = rooky0 = rooky1 = -1;
		px0 = (flipped ? 7 - x0 : x0);
		py0 = (flipped ? y0 : 7 - y0);
		px1 = (flipped ? 7 - x1 : x1);
		py1 = (flipped ? y1 : 7 - y1);
		// white king side castling (e1-g1)
		if (m == 67510272L) {
			castle = true;
			px0 = JNI.initialKingX();
			py0 = 0;
			px1 = 6;
			py1 = 0;
			rookx0 = JNI.initialRook1X();
			rooky0 = 0;
			rookx1 = 5;
			rooky1 = 0;
		}
		// black king side castling (e8-g8)
		if (m == 1010704384L) {
			castle = true;
			px0 = JNI.initialKingX();
			py0 = 7;
			px1 = 6;
			py1 = 7;
			rookx0 = JNI.initialRook1X();
			rooky0 = 7;
			rookx1 = 5;
			rooky1 = 7;
		}
		// white queen side castling (e1-c1)
		if (m == 67248128L) {
			castle = true;
			px0 = JNI.initialKingX();
			py0 = 0;
			px1 = 2;
			py1 = 0;
			rookx0 = JNI.initialRook0X();
			rooky0 = 0;
			rookx1 = 3;
			rooky1 = 0;
		}
		// black queen side castling (e8-c8)
		if (m == 1010442240L) {
			castle = true;
			px0 = JNI.initialKingX();
			py0 = 7;
			px1 = 2;
			py1 = 7;
			rookx0 = JNI.initialRook0X();
			rooky0 = 7;
			rookx1 = 3;
			rooky1 = 7;
		}
		// initialize animations
		byte en_sq;
		byte rook_sq;
		if (castle) {
			rook_sq = (byte) JNI.SQ(rookx0, rooky0);
			rookView = imageView[rook_sq];
			piecesView.bringSubviewToFront(rookView);
		}
		piecesView.bringSubviewToFront(imageView[st]);
		// pawn capturing onto an empty square: en passant
		if ((p0 == JNI.PAWN_BIT) && ((st ^ en) & 7) != 0) {
			if (p1 == 0) ep = true;
		}
		if (ep) {
			// captive pawn
			en_sq = (byte) ((st & 0x38) | px1);
			v = imageView[en_sq];
		}
		if (castle) {
			if (flipped) {
				px0 = 7 - px0;
			}
			if (flipped) {
				px1 = 7 - px1;
			}
			if (flipped) {
				rookx0 = 7 - rookx0;
			}
			if (!flipped) {
				rooky0 = 7 - rooky0;
			}
			if (flipped) {
				rookx1 = 7 - rookx1;
			}
			if (!flipped) {
				rooky1 = 7 - rooky1;
			}
			// From and to offsets are swapped compared with the forward version, so the rook
			// slides back to where its view is placed.
			Animation anim_a =  new TranslateAnimation((rookx1-rookx0) * dx, 0, (rooky1-rooky0) * dy, 0);
			anim_a.setDuration((long)(1000*animationDuration()));
			anim_a.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {	
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			rookView.startAnimation(anim_a);
		}
		
		// Reverse of the forward slide: the piece starts over the move's target cell and returns
		// to its own frame.
		Animation anim =  new TranslateAnimation((px1-px0) * dx, 0, (py1-py0) * dy, 0);
		anim.setDuration((long)(1000*animationDuration()));
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				PlayBoardView.this.post(new Runnable() {
					@Override
					public void run() {
						computerAnimationBackwardStarted();
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				PlayBoardView.this.post(new Runnable() {
					@Override
					public void run() {
						computerAnimationBackwardEnded();
					}
				});
			
			}
		});
		imageView[st].startAnimation(anim);

	}

	/**
	 * Hook with no effect beyond the delegate check; kept to match the computer-animation
	 * callbacks.
	 */
	public void userAnimationForwardStarted() {
		if (delegate == null) return;
	}
	
	/**
	 * Nothing happens without a delegate, including the FICS send.
	 */
	public void userAnimationForwardEnded() {
		if (delegate == null) return;
        // After the user's move the side to move is checked against the opponent's FICS colour;
        // when they match, the move text is sent as a "1 <move>" line.
        if (FICS.fics != null && FICS.fics.isPlaying() && JNI.side() == FICS.fics.theirColor()) {
            String str = JNI.movestrfics(animated_move);
            Log.v("Tjesgames","We play " + str);
            FICS.fics.do_write("1 " + str + "\n");
        }
		delegate.userAnimationEnded();
	}
	
	public void computerAnimationForwardStarted() {
		if (delegate == null) return;
	}
	
	/**
	 * Passes animated_move so the delegate knows which move has finished animating.
	 */
	public void computerAnimationForwardEnded() {
		if (delegate == null) return;
		delegate.computerAnimationForwardEnded(animated_move);
	}
	
	public void computerAnimationBackwardStarted() {
		if (delegate == null) return;
	}
	
	/**
	 * Re-syncs from the controller's position, rebuilds the changed pieces and clears the
	 * last-move marks before telling the delegate the take-back is done.
	 */
	public void computerAnimationBackwardEnded() {
		if (delegate == null) return;
		GameController.sharedInstance();
		GameController.copyPosdata();
		updateData();
		updatePiecesViews(false);
		clearLastMove();
		delegate.computerAnimationBackwardEnded();
	}
	
	/**
	 * Always returns -1, so the Chess960 branch in touchesEnded never calls doMove.
	 */
	public int chess960CastleAttempt(int sq) {
		// Chess960 castling is not supported
		return -1;
	}
	
	/**
	 * Builds the move key as (from << 8 | to) << 16. For example, sel_sq 12 and sq 28 give 3100 <<
	 * 16 = 203161600. Returns true when the promotion dialog was shown; callers then skip doMove
	 * because handlePromotion finishes the move.
	 */
	public boolean promoAttempt(int sq) {
		int y1;
		boolean promo = true;

		JNI.SQX(sq);
		y1 = JNI.SQY(sq);
		long m = (sel_sq<<8 | sq)<<16;
		// pawn reaching the first or last rank
		if (JNI.posdataBoard(GameController.p_posdata,sel_sq) == JNI.PAWN_BIT && (y1 == 0 || y1 == 7)) {
			deselectSquare();
			promo_m = m;
			// choose promotion piece and end move
			CharSequence[] items = {MNKit.getString(R.string.kLoc_Queen),
					MNKit.getString(R.string.kLoc_Rook),
					MNKit.getString(R.string.kLoc_Bishop),
					MNKit.getString(R.string.kLoc_Knight)};
			UIAlertView choiceView = new UIAlertView(activity);
			choiceView.setTitle(R.string.kLoc_Promote_to);
			// Passing -1 preselects nothing; the tapped index is used to index handlePromotion's
			// piece table, so the item order here must match that table.
			choiceView.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					handlePromotion(which);
				}
			});
			choiceView.setIcon(android.R.drawable.ic_dialog_alert);
			choiceView.show();
		}
		else promo = false;
		return promo;
	}
	
	/**
	 * The dialog index picks the piece from promos. findMove2 is given the pawn, the chosen piece
	 * and both squares' coordinates, and the move number it leaves in mO[0] goes to the delegate.
	 */
	private void handlePromotion(int which) {
		byte p_piece;
		final byte promos[] = {JNI.QUEEN_BIT, JNI.ROOK_BIT, JNI.BISHOP_BIT, JNI.KNIGHT_BIT}; // queen, rook, bishop, knight
		p_piece = promos[which];
		long m = promo_m;
		int st = JNI.SQFR(m);
		int en = JNI.SQTO(m);
		int[] mO = new int[1];
		JNI.findMove(m, mO);
		JNI.findMove2((byte) JNI.PAWN_BIT, p_piece, (byte) JNI.SQX(st), (byte) JNI.SQY(st),
				(byte) JNI.SQX(en), (byte) JNI.SQY(en), mO);
		delegate.doMove(mO[0]);
	}

	/**
	 * Does nothing at all for a slave controller. Otherwise it sets the result text only when the
	 * game is done and then shows or hides the label.
	 */
	public void updateGameOverView() {
		if (GameController.weAreSlave) return;
		if (GameController.phase == GameController.PHASE_DONE) {
	        int result;
	        float size = 100.0f;
	        String str = "";
			GameController.sharedInstance();
			result = GameController.result;
			// A result matching none of these cases leaves the text empty.
			switch(result) {
			case GameController.RESULT_WIN_WHITE:
				str = String.format(MNKit.getString(R.string.kLoc_Game_over_win_cpp), GameController.colorName(0));
				break;
			case GameController.RESULT_WIN_BLACK:
				str = String.format(MNKit.getString(R.string.kLoc_Game_over_win_cpp), GameController.colorName(1));
				break;
			case GameController.RESULT_DRAW:
				str = MNKit.getString(R.string.kLoc_Game_over_draw);
				break;
			}
			gameOverView.setText(str);
            String text = str;
            size = 100.0f;
            Typeface typeface = Typeface.DEFAULT_BOLD;
            gameOverView.setTypeface(typeface);
			gameOverView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            Rect rect = new Rect();
            Paint p = gameOverView.getPaint();
            // The text is measured at 100 px and the size is scaled from that. For example, width
            // 800 and a measured width of 1000 give dsize = 100 × 700 / 1000 = 70, and 66.5 after
            // the 95% step.
            p.getTextBounds(text, 0, text.length(), rect);
            // scale the text to 87.5% of the board width
            float dsize = (float) (size * ((0.875*width()) / rect.width()));
			// make slightly smaller
			size = (float) (dsize * 0.95);
			gameOverView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            p.getTextBounds(text, 0, text.length(), rect);
            UIView.setFrame(gameOverView, 0,0,width(),height());
		}
		// Runs in every phase, so the label hides again as soon as the phase leaves PHASE_DONE.
		gameOverView.setHidden(GameController.phase == GameController.PHASE_DONE ? false : true);
	}
	
	/**
	 * Scans the global move list over the half-open range from firstMove to lastMove and stops at
	 * the first move that starts on sq.
	 */
	public boolean movablePiece(int sq) {
		boolean ret = false;
		int i = JNI.firstMove();
		int e = JNI.lastMove();
		while (i < e) {
			long m = JNI.movelist(i);
			if (JNI.SQFR(m) == sq) {
				ret = true;
				break;
			}
			i++;
		}
		return ret;
	}
	
	/**
	 * Lets the native side choose a move involving sq; returns the move number or -1.
	 */
	public int smartAttempt(int sq) {
		boolean found;
		int[] mO = new int[1];
		found = JNI.smartMove(sq, mO);
		return found ? mO[0] : -1;
		
	}
	/**
	 * Uses the same (from << 8 | to) << 16 key as promoAttempt; -1 means findMove found no legal
	 * move from sel_sq to sq.
	 */
	public int moveAttempt(int sq) {
		int st = sel_sq;
		int en = sq;
		long m = (st << 8 | en)<<16;
		int[] mO = new int[1];
		boolean found = JNI.findMove(m, mO);
		return found ? mO[0] : -1;
	}
	
	@Override
	public void selectSquare(int sq) {
		super.selectSquare(sq);
        if (Settings.showLegalMoves && legalView != null) {
            legalView.sq = sq;
            legalView.setVisibility(View.VISIBLE);
            legalView.invalidate();
        }
	}
	
	@Override
	public void deselectSquare() {
		super.deselectSquare();
        if (legalView != null) {
            legalView.setVisibility(View.INVISIBLE);
        }
	}
	
	@Override
	public void adjustToSize() {
		super.adjustToSize();
		UIView.setSize(piecesView, width(), height());
        if (legalView != null) {
            // The legal view actually covers the entire play view instance
            legalView.l = l;
            legalView.b = b;
            legalView.d = d;
            legalView.ox = ox;
            legalView.oy = oy;
            legalView.dx = dx;
            legalView.dy = dy;
            UIView.setSize(legalView, l+b+d*8+l,l+d*8+b+l);
            legalView.setNeedsDisplay();
        }

        if(tutorialView != null) {
            tutorialView.l = l;
            tutorialView.b = b;
            tutorialView.d = d;
            tutorialView.ox = ox;
            tutorialView.oy = oy;
            tutorialView.dx = dx;
            tutorialView.dy = dy;
            UIView.setSize(tutorialView, l+b+d*8+l,l+d*8+b+l);
            tutorialView.setNeedsDisplay();
        }
	}
	
	@Override
	public void updateData() {
		JNI.posdataCopy(_posdata);
	}
	
	@Override
	public void updatePiecesViews(boolean force) {
		int sq;
		boolean flipped = isFlipped();
		// We iterate over posdata, using color_of, piece fields,
		// remove old and create new imageViews for changed array elements.
		for(sq=0;sq<64;sq++) {
			// force true rebuilds all 64 squares whatever their flags say.
			if (!force && !JNI.posdataGetChanged(_posdata, sq)) continue;
			JNI.posdataSetChanged(_posdata, sq,false);
			int col,pie,img;
			int sx,sy,x,y;
			// remove previous imageView first, if it exists
			if (imageView[sq] != null) { 
				piecesView.removeView(imageView[sq]);
			}
			// The old view is removed before the empty check, so an emptied square loses its
			// image.
			if (JNI.posdataSquareEmpty(_posdata, sq)) continue; 
			// we then draw the chosen piece on square sq
			col = JNI.posdataSquareSide(_posdata, sq);
			pie = JNI.pieceIndex(JNI.posdataBoard(_posdata, sq));
			img = PiecesFonts.imageWithFont(Settings.piecesFont, col, pie);
			x = JNI.SQX(sq);
			y = JNI.SQY(sq);
			sx = (flipped ? 7 - x : x);
			sy = (flipped ? y : 7 - y);
			imageView[sq] = new UIImageView(getContext());
			imageView[sq].setImageResource(img);
			if (kind == 0) imageView[sq].setImageAlpha(0x33); // 20% opacity
		
			// are we not on most-common piecesView orientation ?
			boolean isDefault;
			isDefault = true;
			// In the opposite orientation, colour-1 pieces rotate on an unflipped board and
			// colour-0 pieces on a flipped one. In the symmetrical orientation, every piece
			// rotates when the side to move is 1 on an unflipped board, or not 1 on a flipped one.
			if (ourOrientation() == Settings.ORIENTATION_OPPOSITE && (col == 1) == !flipped)
				isDefault=false;
			if (ourOrientation() == Settings.ORIENTATION_SYMMETRICAL && (JNI.side() == 1) == !flipped)
				isDefault=false;
			if (!isDefault) imageView[sq].setRotation(180);
			UIView.setFrame(imageView[sq], l+b+dx*sx, l+dy*sy, d, d);
			piecesView.addSubview(imageView[sq]);
		}
	}

	@Override
	protected void touchesBegan(MotionEvent evt) {
		this.touch_offset = null;
		int offx = l;
		int offy = l;
		int sq_dx = this.d;
		int sq_dy = this.d;
		int x0,y0;
		int x,y,sq; 
		x0 = (int) evt.getX();
		y0 = (int) evt.getY();
        clearLastMove();
		// Rejects touches when the board is inactive, the game is not in play, the controller is
		// not waiting, a clocked kind 7 game has its clock stopped, or FICS has the opponent to
		// move.
		if (!this.active || GameController.phase != GameController.PHASE_PLAY || GameController.act != GameController.ACT_WAIT) return;
		if (this.kind == 7 && JNI.useClockGet() == true && JNI.gameClockIsRunning() == false) return;
        if (FICS.fics != null && FICS.fics.isPlaying() && JNI.side() == FICS.fics.theirColor()) return;
		this.dragging = true;
		boolean flipped = this.isFlipped();
		x = x0;
		y = y0;
		x -= (b+offx);
		y -= (0+offy);
		x0 = x;
		y0 = y;
		x = x / sq_dx;
		y = y / sq_dy;
		// The raw pixel is tested against 0 because integer division rounds toward zero; -30 / 50
		// gives 0 and would otherwise count as on the board.
		if (!(x0 < 0 || x >= 8 || y0 < 0 || y >= 8)) {
			this.touch_offset = CGPoint.Make(
					x0-((x*sq_dx)+(sq_dx/2)),
					y0-((y*sq_dy)+(sq_dy/2)));
			if (Settings.showFileRankIndicator == true) {
				UIView.setFrame(fileIndicator, l+b+x*sq_dx,l , sq_dx, sq_dy * 8);
				fileIndicator.setVisibility(View.VISIBLE);
				UIView.setFrame(rankIndicator, l+b, l + y * sq_dy, sq_dx * 8, sq_dy);
				rankIndicator.setVisibility(View.VISIBLE);
			}
			// compute square index
			x = (flipped ? 7 - x : x);
			y = (flipped ? y : 7 - y);
			sq = JNI.SQ(x,y);
			// override state changes here
			switch(this.state) {
			case 0:
				// clicking on an empty square enforces new state
				if (JNI.posdataSquareEmpty(GameController.p_posdata,sq)) this.state = 2;
				// clicking on a color different from the color to move enforces new state
				else if (JNI.posdataSquareSide(GameController.p_posdata,sq) != JNI.side()) this.state = 2;
				else if (!this.movablePiece(sq)) this.state = 2;
				else {
					this.state = 1;
					this.selectSquare(sq);
					piecesView.bringSubviewToFront(this.imageView[sel_sq]);
				}
				break;
			case 3:
				// clicking on an empty square enforces new state
				if (JNI.posdataSquareEmpty(GameController.p_posdata,sq)) this.state = 5;
				else if (JNI.posdataSquareSide(GameController.p_posdata,sq) != JNI.side()) this.state = 5;
				else {
					// we can begin dragging a new piece
					if (sq == sel_sq) {
						this.state = 4;
						this.deselectSquare();
						this.selectSquare(sq);
						piecesView.bringSubviewToFront(this.imageView[sel_sq]);
					}
					else {
						/* handle chess960 castle attempt immediately */
						if (JNI.variantGet() == JNI.VARIANT_CHESS960) {
							this.state = 5;
						}
						if (this.state == 3) {
							/* we cancel any normal move selection by selecting
							the second piece just clicked */
							if (this.kind != 7 && movablePiece(sq)) {
								this.state = 1;
								this.deselectSquare();
								this.selectSquare(sq);
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	protected void touchesMoved(MotionEvent evt) {
		// Subtracting the press offset aims at the square under the piece's centre, not under the
		// finger. The cell is clamped to 0..7 so the file and rank indicators stay on the board.
		if (this.touch_offset == null) return;
		int offx = l;
		int offy = l;
		int sq_dx = this.d;
		int sq_dy = this.d;
		int x,y;
		int x0,y0;
		// Kind 0 boards never drag pieces.
		if (this.kind == 0) return;
		
		x0 = (int) evt.getX();
		y0 = (int) evt.getY();
		CGPoint pt = CGPoint.Make(x0, y0);
		if (!this.active || GameController.phase != GameController.PHASE_PLAY || GameController.act != GameController.ACT_WAIT) return;
        if (FICS.fics != null && FICS.fics.isPlaying() && JNI.side() == FICS.fics.theirColor()) return;
		this.dragging = false;
		this.isFlipped();
		x = x0;
		y = y0;
		x -= (b+offx);
		y -= (0+offy);
		x = (int) (x - this.touch_offset.x);
		y = (int) (y - this.touch_offset.y);
		x = x / sq_dx;
		y = y / sq_dy;
		if (x < 0) x = 0;
		if (x >= 8) x = 7;
		if (y < 0) y = 0;
		if (y >= 8) y = 7;
		if (Settings.showFileRankIndicator == true) {
			UIView.setFrame(fileIndicator, l+b+x*sq_dx,l , sq_dx, sq_dy * 8);
			UIView.setFrame(rankIndicator, l+b, l + y * sq_dy, sq_dx * 8, sq_dy);
		}

		// based on state from touchesBegan, the dragged piece follows the finger
		switch(this.state) {
		case 1:
		case 4:
			pt = CGPoint.Subtract(pt, this.touch_offset);
			UIView.setCenter(imageView[sel_sq], pt);
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void touchesEnded(MotionEvent evt) {
		if (this.touch_offset == null) return;
		int x,y,sq;
		int x0,y0;
		int offx = l;
		int offy = l;
		int sq_dx = this.d;
		int sq_dy = this.d;
		int move;
		if (this.kind == 0) return;
		x0 = (int) evt.getX();
		y0 = (int) evt.getY();
		new Point(x0,y0);
		if (!this.active || GameController.phase != GameController.PHASE_PLAY || GameController.act != GameController.ACT_WAIT) return;
        if (FICS.fics != null && FICS.fics.isPlaying() && JNI.side() == FICS.fics.theirColor()) return;
		this.dragging = false;
		boolean flipped = this.isFlipped();
		x = x0;
		y = y0;
		x -= (b+offx);
		y -= (0+offy);
		x = (int) (x - this.touch_offset.x);
		y = (int) (y - this.touch_offset.y);
		x = x / sq_dx;
		y = y / sq_dy;
		if (x < 0) x = 0;
		if (x >= 8) x = 7;
		if (y < 0) y = 0;
		if (y >= 8) y = 7;
		x = (flipped ? 7 - x : x);
		y = (flipped ? y : 7 - y);
		sq = JNI.SQ(x,y);
		if (Settings.showFileRankIndicator == true) {
			fileIndicator.setVisibility(View.INVISIBLE);
			rankIndicator.setVisibility(View.INVISIBLE);
		}
		switch(this.state) {
		// Releasing on an own piece tries a smart move. Otherwise it tries a normal move to sq.
		// Either failure puts the selected piece back at its square's centre, makes it wiggle and
		// enters state 3.
		case 1:
			// did we select another piece of the same color ?
			if (!JNI.posdataSquareEmpty(GameController.p_posdata,sq) && JNI.posdataSquareSide(GameController.p_posdata,sq) == JNI.side()) {
				// smartAttempt runs even when smart moves are off, but its result is used only
				// when they are on.
				move = this.smartAttempt(sq);
				if (Settings.useSmartMove && move != -1) {
					this.state = 0;
					// When promoAttempt shows the dialog, it has already deselected the square,
					// and handlePromotion will call doMove.
					if (!this.promoAttempt(sq)) {
						this.deselectSquare();
						this.delegate.doMove(move);
					}
				}
				else {
					this.state = 3;
					x = JNI.SQX(sel_sq);
					y = JNI.SQY(sel_sq);
					x = (flipped ? 7 - x : x);
					y = (flipped ? y : 7 - y);
					setCenter(this.imageView[sel_sq], CGPoint.Make(ox+b+(x*dx)+(dx/2), oy+(y*dy)+(dy/2)));
					this.startWiggling();
				}
			}
			else {
				move = this.moveAttempt(sq);
				if (move == -1) {
					this.state = 3;
					x = JNI.SQX(sel_sq);
					y = JNI.SQY(sel_sq);
					x = (flipped ? 7 - x : x);
					y = (flipped ? y : 7 - y);
					setCenter(this.imageView[sel_sq], CGPoint.Make(ox+b+(x*dx)+(dx/2), oy+(y*dy)+(dy/2)));
					this.startWiggling();
				}
				else {
					this.state = 0;
					if (!this.promoAttempt(sq)) {
						this.deselectSquare();
						this.delegate.doMove(move);
					}
				}
			}
			break;
			
		// The press began on an empty, opposing or immovable square, so the release decides
		// whether a new piece is selected.
		case 2:
			// clicked on a piece of the side to move ?
			if (!JNI.posdataSquareEmpty(GameController.p_posdata,sq) && JNI.posdataSquareSide(GameController.p_posdata,sq) == JNI.side()) {
				// clicked on a piece that can move ?
				if (!this.movablePiece(sq)) {
					this.state = 0;
					this.deselectSquare();
				}
				else {
					this.state = 3;
					this.selectSquare(sq);
					this.startWiggling();
				}
			}
			else this.state = 0;
			break;
			
		// Releasing on the selected square: kind 7 keeps it selected and wiggling, other kinds
		// snap it back and deselect unless the move lookup succeeds. Releasing on a different own
		// piece keeps the first selection.
		case 4:
			// released on a piece of the same color ?
			if (!JNI.posdataSquareEmpty(GameController.p_posdata,sq) && JNI.posdataSquareSide(GameController.p_posdata,sq) == JNI.side()) {
				if (sq == sel_sq) {
					this.state = 0;
					move = this.moveAttempt(sq);
					if (move == -1) {
						if (this.kind == 7) {
							this.state = 3;
							x = JNI.SQX(sel_sq);
							y = JNI.SQY(sel_sq);
							x = (flipped ? 7 - x : x);
							y = (flipped ? y : 7 - y);
							setCenter(this.imageView[sel_sq], CGPoint.Make(ox+b+(x*dx)+(dx/2), oy+(y*dy)+(dy/2)));
							this.startWiggling();
						}
						else {
							x = JNI.SQX(sel_sq);
							y = JNI.SQY(sel_sq);
							x = (flipped ? 7 - x : x);
							y = (flipped ? y : 7 - y);
							setCenter(this.imageView[sel_sq], CGPoint.Make(ox+b+(x*dx)+(dx/2), oy+(y*dy)+(dy/2)));
							this.deselectSquare();

						}
					}
					else {
						this.deselectSquare();
						this.delegate.doMove(move);
					}
					
				}
				else {
					this.state = 3;
					x = JNI.SQX(sel_sq);
					y = JNI.SQY(sel_sq);
					x = (flipped ? 7 - x : x);
					y = (flipped ? y : 7 - y);
					setCenter(this.imageView[sel_sq], CGPoint.Make(ox+b+(x*dx)+(dx/2), oy+(y*dy)+(dy/2)));
					this.startWiggling();
				}
				
			}
			else {
				move = this.moveAttempt(sq);
				if (move == -1) {
					this.state = 3;
					x = JNI.SQX(sel_sq);
					y = JNI.SQY(sel_sq);
					x = (flipped ? 7 - x : x);
					y = (flipped ? y : 7 - y);
					setCenter(this.imageView[sel_sq], CGPoint.Make(ox+b+(x*dx)+(dx/2), oy+(y*dy)+(dy/2)));
					this.startWiggling();
				}
				else {
					this.state = 0;
					if (!this.promoAttempt(sq)) {
						this.deselectSquare();
						this.delegate.doMove(move);
					}
				}
			}
			break;
			
		// A tap while a piece is selected: an own piece toggles, keeps or changes the selection,
		// and any other square is taken as the target.
		case 5:
			// clicked on a same color ?
			if (!JNI.posdataSquareEmpty(GameController.p_posdata,sq) && JNI.posdataSquareSide(GameController.p_posdata,sq) == JNI.side()) {
				// if puzzle-chess, keep the selection
				if (this.kind == 7) {
					this.state = 3;
					this.startWiggling();
				}
				else if (sq == sel_sq) {
					this.state = 0;
					this.deselectSquare();
				}
				else {
					/* this is the chess960-castling try of the piece just clicked */
					if (JNI.variantGet() == JNI.VARIANT_CHESS960) {
						this.state = 0;
						this.deselectSquare();
						move = this.chess960CastleAttempt(sq);
						if (move != -1) this.delegate.doMove(move);		
					}
					// State is still 5 only when the Chess960 branch did not run, so the selection
					// just keeps wiggling.
					if (this.state == 5) {
						this.state = 3;
						this.startWiggling();
					}
					
				}
			}
			else {
				this.state = 0;
				/* we just clicked the target square */
				move = this.moveAttempt(sq);
				// An illegal target in kind 7 keeps the piece selected in state 3; other kinds
				// drop the selection.
				if (move == -1) {
					if (this.kind == 7) {
						this.state = 3;
					}
					else this.deselectSquare();
				}
				else {
					if (!this.promoAttempt(sq)) {
						this.deselectSquare();
						this.delegate.doMove(move);
					}
				}
				
			}
			break;
			
		}
	}

	@Override
	protected void touchesCancelled(MotionEvent evt) {
		// Back to state 0 with nothing selected and every piece on its square, so the next touch
		// starts afresh.
		this.state = 0;
		this.deselectSquare();
		this.updatePiecesViews(true);
		if (Settings.showFileRankIndicator == true) {
			fileIndicator.setVisibility(View.INVISIBLE);
			rankIndicator.setVisibility(View.INVISIBLE);
		}
	}
	

	@Override
	protected void finalize() {
		JNI.posdataDelete(this._posdata);
	}

}
