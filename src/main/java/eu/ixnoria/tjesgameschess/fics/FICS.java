/*
 * Runs one session with the chess server on its own thread: run() calls loop(), which connects,
 * logs in as a guest or with username and password, sends a batch of settings, then reads server
 * lines until doStop is set or the socket fails. Each line is either a block framed by control
 * characters and dispatched on its command code, or free text matched by prefix or substring.
 * Results go into static FICSData lists and FICSPlayer objects. Events pass through handle* then
 * postHandle* methods, which post Runnables to mHandler so the four delegates run on that
 * Handler's thread. lock() and unlock() make the reader wait for move animations before it takes
 * the next position.
 */
package eu.ixnoria.tjesgameschess.fics;

import android.os.Handler;
import android.util.Log;

import eu.ixnoria.lib.foundation.NSConditionLock;
import eu.ixnoria.lib.foundation.NSDictionary;
import eu.ixnoria.lib.foundation.NSException;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSRange;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.Settings;
import eu.ixnoria.tjesgameschess.JNI;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

public class FICS extends Thread {

	/**
	 * Receives login-phase events. Its postHandle* methods dereference it without a null check
	 * inside the posted Runnable, so it has to be set before the thread is started.
	 */
	public FICSLoginDelegate loginDelegate;
	/**
	 * Receives main-screen events. Each of its postHandle* methods returns early when this is null
	 * at posting time, so such events are dropped, not queued.
	 */
	public FICSDelegate delegate;
	/**
	 * Receives events for an observed game; like delegate, a null value at posting time drops the
	 * event.
	 */
	public FICSObserveDelegate observeDelegate;
	/**
	 * Receives events for our own game; a null value at posting time drops the event.
	 */
	public FICSPlayDelegate playDelegate;

	/**
	 * Starts true in the constructor. It decides whether loop() sends "guest" or the username and
	 * password. It can also switch from false to true when the server starts the session with an
	 * "(U)" handle.
	 */
	public boolean guest;
	/**
	 * For a guest it is filled from the name the server offers; for a registered user it comes
	 * from the session-start line, cut by shortHandle. It is compared with game and finger handles
	 * to recognise our own games and our own stats.
	 */
	public String username;
	public String password;
	/**
	 * Assigned only when a finger reply is for username. The same stats objects are then shared
	 * with that handle's FICSPlayer, so later fingers of ourselves update both.
	 */
	public FICSStats blitz_stats;
	public FICSStats standard_stats;
	public FICSStats lightning_stats;
	/**
	 * Set during login when a "Player ... is banned." line arrives, and read back through
	 * isBanned.
	 */
	public boolean banned;
	/**
	 * Set when the session ends from this side (stop) or through the server's idle auto-logout
	 * line.
	 */
	private boolean closedNormally;
	/**
	 * volatile because requestStop sets it on another thread while loop() reads it once per server
	 * line.
	 */
	public volatile boolean doStop;
	private byte threadSlot;
	private byte ficsDelegateSlot;
	private byte ficsPlayDelegateSlot;
	private byte ficsLoginDelegateSlot;
	private byte ficsObserveDelegateSlot;

	/**
	 * A Handler created with no Looper argument binds to the thread that constructs this object,
	 * so every delegate callback runs on that thread, not on the reader thread.
	 */
	private final Handler mHandler = new Handler();

	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_OBSERVING = 2;

	/**
	 * True from the first position of our own game until handlePlayEnd.
	 */
	private boolean playing;
	public boolean unlocked;
	/**
	 * Holds one of the STATE_ constants. It decides which handler gets offers and tells, and how
	 * "{Game" and "<12>" lines are read.
	 */
	public int state; // idle, playing, observing
	/**
	 * Text after ": " of the last "Creating:" or "Game" line; it is handed on as the title when
	 * the next game or observation starts.
	 */
	private String title;
	/**
	 * Condition 0 means no move animation is pending, and 1 means one is. lock() and unlock() move
	 * it between the two.
	 */
	public NSConditionLock animationConditionLock;
	public FICSPlayer opponent;
	/**
	 * 0 for white, 1 for black, as set when a "{Game" line names us as one side.
	 */
	private int color;
	/**
	 * Half-move index taken from the last "<12>" line. Comparing the new value with this one tells
	 * a move from a takeback or a clock-only update.
	 */
	private int ply;
	private int whiteTime;
	private int blackTime;
	/**
	 * True when the "{Game" line that started our game says "Continuing". In that case the first
	 * position comes from the board in "<12>" instead of the initial position.
	 */
	private boolean isContinuing;
	/**
	 * Updated from the reply to a follow command: false only for the exact "will not follow"
	 * sentence, true for any other reply.
	 */
	public boolean follow;

	public static FICS fics = null;

	private OpensealSocket socket;
	private LineNumberReader reader;
	private OutputStreamWriter writer;

	public String getUsername() {
		return username;
	}

	/**
	 * Asks the server to stop sending game and seek notices, then closes the socket. The reader's
	 * next socket read then fails with IOException, which ends loop(). Because loggedIn is already
	 * true, that is not reported as a login failure. With shouldDismiss the login delegate is also
	 * told to dismiss.
	 */
	private void stop(boolean shouldDismiss) {
		Log.v("Tjesgames", "stopped");
		write("1 set gin 0\n");
		write("1 set seek 0\n");
		closedNormally = true;
		try {
			socket.close();
		} catch (IOException e) {
			Log.v("Tjesgames", "IOException");
		}
		if (shouldDismiss) handleDismiss();
	}
	
	/**
	 * Can be called from any thread. Before loop() has created the socket only doStop is set, so
	 * the login phase still runs and the main loop exits at its first check.
	 */
	public void requestStop() {
		Log.v("Tjesgames", "stop");
		doStop = true;
		// Closing the socket ends the blocked readLine, so the connection closes now.
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.v("Tjesgames", "IOException");
		}
	}

	/**
	 * Runs each write on a fresh thread so the caller, such as the UI thread, does no network I/O.
	 * Writes from separate calls run on separate threads, so their order is not fixed.
	 */
	public void do_write(final String string) {
		final FICS _this = this;
		Thread thread = new Thread() {
			public void run() {
				_this.write(string);
			}
		};

		thread.start();
	}

	/**
	 * Flushes after every command so the server gets it at once. An IOException is logged and
	 * swallowed, so the caller gets no signal that a command was lost.
	 */
	private void write(String string) {
		try {
			writer.write(string);
			writer.flush();
		} catch (IOException e) {
			Log.v("Tjesgames", "IOException");
		}
	}

	/**
	 * Same thread-per-call pattern as do_write. It asks for our own finger, whose reply comes back
	 * as a BLK_FINGER block.
	 */
	public void do_finger() {
		final FICS _this = this;
		Thread thread = new Thread() {
			public void run() {
				_this.finger();
			}
		};
		thread.start();
	}

	/**
	 * The leading "1 " is the command id that the server echoes in the block header. loop() parses
	 * that id and does not use it.
	 */
	private void finger() {
		write("1 finger\n");
	}

	public boolean isGuest() {
		return guest;
	}
	public boolean isRegistered() {
		return !guest;
	}
	public boolean isPlaying() {
		return playing;
	}
	public int ourColor() {
		return color;
	}
		
	public void setOurColor(int c) {
		color = c;
	}

	public int theirColor() {
		// Maps 0 to 1 and any other value to 0.
		return (color == 0 ? 1 : 0);
	}

	/**
	 * Keeps the part before the first "(" and then the part before the first "[", so that "abc(U)"
	 * becomes "abc".
	 */
	public String shortHandle(String handle) {
		NSRange r;
		r = NSString.range(handle);
		String handle_ = NSString.Till_range(handle, "(", r);
		r = NSString.range(handle_);
		handle_ = NSString.Till_range(handle_, "[", r);
		return handle_;
	}

	public boolean isBanned() {
		return banned;
	}
	
	public void setBanned(boolean b) {
		banned = b;
	}
		
	/**
	 * Replaces every static FICSData list with an empty one, so a new instance drops the lists of
	 * any earlier session. The animation condition starts at 0, meaning nothing is pending.
	 */
	public FICS() {
		animationConditionLock = new NSConditionLock(0);

		guest = true;
		FICSData.notifyList = new NSMutableArray<String>();
		FICSData.censorList = new NSMutableArray<String>();
		FICSData.games = new NSMutableArray<FICSGame>();
		FICSData.messages = new NSMutableArray<FICSMessage>();
		FICSData.players = new NSMutableArray<FICSPlayer>();
		FICSData.stored = new NSMutableArray<FICSStored>();

		setBanned(false);

		socket = null;
		closedNormally = false;

		state = FICS.STATE_IDLE;
		unlocked = false;
	}

	/**
	 * Waits until the condition is 0 and leaves it at 1, like taking a single token. A second
	 * lock() without an unlock() in between blocks the reader thread until the condition is set
	 * back to 0 on animationConditionLock.
	 */
	private void lock() {
		animationConditionLock.lockWhenCondition(0);
		animationConditionLock.unlockWithCondition(1);
	}

	/**
	 * Waits until the condition is 1 and sets it to 0. lock() followed at once by unlock()
	 * therefore only waits for a pending animation to end and leaves the condition at 0.
	 */
	private void unlock() {
		animationConditionLock.lockWhenCondition(1);
		animationConditionLock.unlockWithCondition(0);
	}

	// A closed connection throws, which ends loop().
	private String readLine() throws IOException {
		// Reads from socket, not from reader. Null and empty lines are read again, so callers
		// never get an empty string from here.
		String
		string = null;

		do {
			string = socket.readLine();
		} while ((string == null) || (string.length() == 0));
		return string;
	}

	/**
	 * Builds a FEN string from a "<12>" line. words[9] is the side to move, words[10] the
	 * en-passant file or -1, words[11] to words[14] the castling flags, words[15] the fifty-move
	 * count and words[26] the move number. The board text keeps its eight ranks in order, so only
	 * the separators and the empty squares need rewriting.
	 */
	private String notation12ToFen(String notation) {
		String
		fen;
		char enCString[],
		castlingCString[];

		String words[] = NSString.words(notation);
		String colorStr = words[9];
		String plyStr = words[26];
		int ply = NSString.intValue(plyStr);

		int
		isCastlingW_short,
		isCastlingW_long,
		isCastlingB_short,
		isCastlingB_long;
		int epRank,
		number50move;
		int epFile;

		// board occupies columns 5 to 77
		NSRange r = NSRange.NSMakeRange(5, 73);
		String schaakbord = NSString.substringWithRange(notation, r);
		// Inside the 73 characters, ranks sit at offsets 0, 9, up to 63, each 8 wide with a space
		// after it. Offset 71 is the space before the side-to-move letter at offset 72.
		byte bytes[] = schaakbord.getBytes();
		int i;
		for (i = 0; i < 71; i++) {
			// An empty square '-' becomes the digit 1, so a rank "----P---" becomes "1111P111";
			// runs of empty squares are not merged into one digit.
			if (bytes[i] == '-') bytes[i] = '1';
		}
		// i*9-1 gives offsets 8, 17, 26, 35, 44, 53 and 62, the seven spaces between ranks. The
		// space at 71 stays and separates the board from the side to move.
		for (i = 1; i < 8; i++)
			bytes[i*9 -1] = '/'; // rank separators
		bytes[72] = (byte) (bytes[72]+32); // side to move in lower case
		schaakbord = new String(bytes);

		// Each castling flag is 1 when that right is still there; any other value leaves the
		// letter out.
		isCastlingW_short = NSString.intValue(words[11]);
		isCastlingW_long = NSString.intValue(words[12]);
		isCastlingB_short = NSString.intValue(words[13]);
		isCastlingB_long = NSString.intValue(words[14]);
		epFile = NSString.intValue(words[10]);
		number50move = NSString.intValue(words[15]);

		// build fen
		// FEN 8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 b - - 0 1
			// epStr
		if (epFile == -1) {
			// With no en-passant file the field is "-"; the NUL after it is dropped by trim when
			// the FEN is joined.
			enCString = new char[3];
			enCString[0] = '-';
			enCString[1] = 0;
		}
		else {
			// the square behind the pawn: rank 6 when white is to move, 3 when black is
			epRank = ((colorStr.equals("W")) ? 6 : 3);
			enCString = new char[3];
			// Example: file 4 with white to move gives 'a'+4 = 'e' and rank 6, so the field reads
			// "e6".
			enCString[0] = (char)(epFile + 'a');
			enCString[1] = (char)(epRank + '0');
			enCString[2] = 0;
		}

			// castlingStr
		castlingCString = new char[5];
		int castlingCStringIndex = 0;
		if (isCastlingW_short == 1) {
			castlingCString[castlingCStringIndex++] = 'K';
		}
		if (isCastlingW_long == 1) {
			castlingCString[castlingCStringIndex++] = 'Q';
		}
		if (isCastlingB_short == 1) {
			castlingCString[castlingCStringIndex++] = 'k';
		}
		if (isCastlingB_long == 1) {
			castlingCString[castlingCStringIndex++] = 'q';
		}
		if (castlingCStringIndex == 0) {
			// No castling right at all is written as a single "-".
			castlingCString[castlingCStringIndex++] = '-';
		}
		castlingCString[castlingCStringIndex] = 0;
		// Example result: board text ending in " w", then " KQkq - 0 12", where 12 is the move
		// number from words[26].
		fen = schaakbord +
			" " + new String(castlingCString).trim() + // trim drops the NUL ends
			" " + new String(enCString).trim() +
			" " + number50move +
			" " + ply;

		return fen;
	}

	/**
	 * pieces[0] is the white name and pieces[1] the black name; both are stored in FICSData.
	 */
	private void handlePlayers(String pieces[]) {
		String
		whiteName,
		blackName;

		whiteName = pieces[0];
		blackName = pieces[1];

		FICSData.whiteName = whiteName;
		FICSData.blackName = blackName;
	}

	/**
	 * Keeps the starting FEN of a continued game in FICSData.
	 */
	private void handleFen(String fen) {

		FICSData.fen = fen;
	}

	/**
	 * After "set prompt" the server puts this prompt in front of lines, so loop() strips it before
	 * any matching.
	 */
	private static final String PROMPT = "fics% ";

	/**
	 * Command codes carried in a block header and compared in the block switch of loop().
	 */
	private final static int BLK_NULL = 0;
	private final static int BLK_ERROR_BADCOMMAND = 512;
	private final static int BLK_ERROR_BADPARAMS = 513;
	private final static int BLK_ERROR_AMBIGUOUS = 514;
	private final static int BLK_ERROR_RIGHTS = 515;
	private final static int BLK_ERROR_OBSOLETE = 516;
	private final static int BLK_ERROR_REMOVED = 517;
	private final static int BLK_ERROR_NOTPLAYING = 518;
	private final static int BLK_ERROR_NOSEQUENCE = 519;
	private final static int BLK_ERROR_LENGTH = 520;

	/**
	 * Control characters that frame blocks. Some share values with BLK_ codes, but these are
	 * compared with a line's first character, never with the block code.
	 */
	private final static int BLOCK_START = 21;
	private final static int BLOCK_SEPARATOR = 22;
	private final static int BLOCK_END = 23;
	private final static int BLOCK_POSE_START = 24;
	private final static int BLOCK_POSE_END = 25;

	private final static int BLK_GAME_MOVE = 1;

	private final static int BLK_ABORT = 10;
	private final static int BLK_ACCEPT = 11;
	private final static int BLK_ADDLIST = 12;
	private final static int BLK_ADJOURN = 13;
	private final static int BLK_ALLOBSERVERS = 14;
	private final static int BLK_ASSESS = 15;
	private final static int BLK_BACKWARD = 16;
	private final static int BLK_BELL = 17;
	private final static int BLK_BEST = 18;
	private final static int BLK_BNAME = 19;
	private final static int BLK_BOARDS = 20;
	private final static int BLK_BSETUP = 21;
	private final static int BLK_BUGWHO = 22;

	private final static int BLK_CBEST = 23;
	private final static int BLK_CLEARMESSAGES = 24;
	private final static int BLK_CLRSQUARE = 25;
	private final static int BLK_CONVERT_BCF = 26;
	private final static int BLK_CONVERT_ELO = 27;
	private final static int BLK_CONVERT_USCF = 28;
	private final static int BLK_COPYGAME = 29;
	private final static int BLK_CRANK = 30;
	private final static int BLK_CSHOUT = 31;
	private final static int BLK_DATE = 32;
	private final static int BLK_DECLINE = 33;
	private final static int BLK_DRAW = 34;
	private final static int BLK_ECO = 35;
	private final static int BLK_EXAMINE = 36;
	private final static int BLK_FINGER = 37;
	private final static int BLK_FLAG = 38;
	private final static int BLK_FLIP = 39;
	private final static int BLK_FMESSAGE = 40;
	private final static int BLK_FOLLOW = 41;
	private final static int BLK_FORWARD = 42;
	private final static int BLK_GAMES = 43;
	private final static int BLK_GETGI = 44;
	private final static int BLK_GETPI = 45;
	private final static int BLK_GINFO = 46;
	private final static int BLK_GOBOARD = 47;
	private final static int BLK_HANDLES = 48;
	private final static int BLK_HBEST = 49;
	private final static int BLK_HELP = 50;
	private final static int BLK_HISTORY = 51;
	private final static int BLK_HRANK = 52;
	private final static int BLK_INCHANNEL = 53;
	private final static int BLK_INDEX = 54;
	private final static int BLK_INFO = 55;
	private final static int BLK_ISET = 56;
	private final static int BLK_IT = 57;
	private final static int BLK_IVARIABLES = 58;
	private final static int BLK_JKILL = 59;
	private final static int BLK_JOURNAL = 60;
	private final static int BLK_JSAVE = 61;
	private final static int BLK_KIBITZ = 62;
	private final static int BLK_LIMITS = 63;
	private final static int BLK_LINE = 64;
	private final static int BLK_LLOGONS = 65;
	private final static int BLK_LOGONS = 66;
	private final static int BLK_MAILHELP = 67;
	private final static int BLK_MAILMESS = 68;
	private final static int BLK_MAILMOVES = 69;
	private final static int BLK_MAILOLDMOVES = 70;
	private final static int BLK_MAILSOURCE = 71;
	private final static int BLK_MAILSTORED = 72;
	private final static int BLK_MATCH = 73;
	private final static int BLK_MESSAGES = 74;
	private final static int BLK_MEXAMINE = 75;
	private final static int BLK_MORETIME = 76;
	private final static int BLK_MOVES = 77;
	private final static int BLK_NEWS = 78;
	private final static int BLK_NEXT = 79;
	private final static int BLK_OBSERVE = 80;
	private final static int BLK_OLDMOVES = 81;
	private final static int BLK_OLDSTORED = 82;
	private final static int BLK_OPEN = 83;
	private final static int BLK_PARTNER = 84;
	private final static int BLK_PASSWORD = 85;
	private final static int BLK_PAUSE = 86;
	private final static int BLK_PENDING = 87;
	private final static int BLK_PFOLLOW = 88;
	private final static int BLK_POBSERVE = 89;
	private final static int BLK_PREFRESH = 90;
	private final static int BLK_PRIMARY = 91;
	private final static int BLK_PROMOTE = 92;
	private final static int BLK_PSTAT = 93;
	private final static int BLK_PTELL = 94;
	private final static int BLK_PTIME = 95;
	private final static int BLK_QTELL = 96;
	private final static int BLK_QUIT = 97;
	private final static int BLK_RANK = 98;
	private final static int BLK_RCOPYGAME = 99;
	private final static int BLK_RFOLLOW = 100;
	private final static int BLK_REFRESH = 101;
	private final static int BLK_REMATCH = 102;
	private final static int BLK_RESIGN = 103;
	private final static int BLK_RESUME = 104;
	private final static int BLK_REVERT = 105;
	private final static int BLK_ROBSERVE = 106;
	private final static int BLK_SAY = 107;
	private final static int BLK_SERVERS = 108;
	private final static int BLK_SET = 109;
	private final static int BLK_SHOUT = 110;
	private final static int BLK_SHOWLIST = 111;
	private final static int BLK_SIMABORT = 112;
	private final static int BLK_SIMALLABORT = 113;
	private final static int BLK_SIMADJOURN = 114;
	private final static int BLK_SIMALLADJOURN = 115;
	private final static int BLK_SIMGAMES = 116;
	private final static int BLK_SIMMATCH = 117;
	private final static int BLK_SIMNEXT = 118;
	private final static int BLK_SIMOBSERVE = 119;
	private final static int BLK_SIMOPEN = 120;
	private final static int BLK_SIMPASS = 121;
	private final static int BLK_SIMPREV = 122;
	private final static int BLK_SMOVES = 123;
	private final static int BLK_SMPOSITION = 124;
	private final static int BLK_SPOSITION = 125;
	private final static int BLK_STATISTICS = 126;
	private final static int BLK_STORED = 127;
	private final static int BLK_STYLE = 128;
	private final static int BLK_SUBLIST = 129;
	private final static int BLK_SWITCH = 130;
	private final static int BLK_TAKEBACK = 131;
	private final static int BLK_TELL = 132;
	private final static int BLK_TIME = 133;
	private final static int BLK_TOMOVE = 134;
	private final static int BLK_TOURNSET = 135;
	private final static int BLK_UNALIAS = 136;
	private final static int BLK_UNEXAMINE = 137;
	private final static int BLK_UNOBSERVE = 138;
	private final static int BLK_UNPAUSE = 139;
	private final static int BLK_UPTIME = 140;
	private final static int BLK_USCF = 141;
	private final static int BLK_USTAT = 142;
	private final static int BLK_VARIABLES = 143;
	private final static int BLK_WHENSHUT = 144;
	private final static int BLK_WHISPER = 145;
	private final static int BLK_WHO = 146;
	private final static int BLK_WITHDRAW = 147;
	private final static int BLK_WNAME = 148;
	private final static int BLK_XKIBITZ = 149;
	private final static int BLK_XTELL = 150;
	private final static int BLK_XWHISPER = 151;
	private final static int BLK_ZNOTIFY = 152;

	private final static int BLK_REPLY = 153;
	private final static int BLK_SUMMON = 154;
	private final static int BLK_SEEK = 155;
	private final static int BLK_UNSEEK = 156;
	private final static int BLK_SOUGHT = 157;
	private final static int BLK_PLAY = 158;
	private final static int BLK_ALIAS = 159;
	private final static int BLK_NEWBIES = 160;

	private final static int BLK_SR = 161;
	private final static int BLK_CA = 162;
	private final static int BLK_TM = 163;
	private final static int BLK_GETGAME = 164;
	private final static int BLK_CCNEWSE = 165;
	private final static int BLK_CCNEWSF = 166;
	private final static int BLK_CCNEWSI = 167;
	private final static int BLK_CCNEWSP = 168;
	private final static int BLK_CCNEWST = 169;

	private final static int BLK_CSNEWSE = 170;
	private final static int BLK_CSNEWSF = 171;
	private final static int BLK_CSNEWSI = 172;
	private final static int BLK_CSNEWSP = 173;
	private final static int BLK_CSNEWST = 174;
	private final static int BLK_CTNEWSE = 175;
	private final static int BLK_CTNEWSF = 176;
	private final static int BLK_CTNEWSI = 177;
	private final static int BLK_CTNEWSP = 178;
	private final static int BLK_CTNEWST = 179;
	private final static int BLK_CNEWS = 180;
	private final static int BLK_SNEWS = 181;

	private final static int BLK_TNEWS = 182;
	private final static int BLK_RMATCH = 183;
	private final static int BLK_RSTAT = 184;
	private final static int BLK_CRSTAT = 185;
	private final static int BLK_HRSTAT = 186;
	private final static int BLK_GSTAT = 187;

	/**
	 * Runs the whole session on the calling thread: connect, log in, send the settings, then one
	 * loop over server lines. A failure to connect, or a broken connection before login, goes to
	 * the login delegate as an exception.
	 */
	private void loop() {
		int
		c, portNr;
		String string;
		NSRange r;

		// True until the first "<12>" after we start playing or observing has set up the board.
		boolean virgin = true;
		// Decides whether a later IOException counts as a failed login.
		boolean loggedIn = false;

		follow = false;

		// Number of the game from the last "<g1>" line, or -1. Only a "{Game" line with this
		// number ends an observation.
		int observeNr = -1;
		// Read once, so changing the setting during a session does not move the connection.
		boolean fics_port_5000 = Settings.fics_port_5000;

		try {

			// connect to port 5000 or port 23
			portNr = fics_port_5000 ? 5000 : 23;

			// The name lookup can throw UnknownHostException, which goes to the login delegate as
			// an exception.
			InetAddress serverAddr = InetAddress.getByName("freechess.org");
			socket = new OpensealSocket(serverAddr, portNr);
			socket.hello();
			reader = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			writer = new OutputStreamWriter(socket.getOutputStream());

			// As a guest, sends "guest" and then reads until either the server refuses guests,
			// which is reported and ends the session, or it offers a name to accept with return.
			if (guest) {
				write("guest\n");
	
				for (;;) {
					string = readLine();
					Log.v("Tjesgames", string);
					String tag = "Due to abuse problems, guest connections have been prevented.";
					r = NSString.rangeOfString(string, tag);
					if (r.location != Integer.MAX_VALUE) {
						handleAbuse();
						socket.close();
						return;
					}
					tag = "Press return to enter the server as";
					r = NSString.rangeOfString(string, tag);
					if (r.location != Integer.MAX_VALUE) {
						// i skips the tag plus two characters, a space and the opening quote, and
						// j is the next quote. For ... as "Abcd": the name Abcd lies between i and
						// j.
						int i = r.location;
						i += tag.length() + 2;
						r = NSRange.NSMakeRange(i, string.length() - i);
						r = NSString.rangeOfString_options_range(string, "\"", 0, r);
						int j = r.location;
						r = NSRange.NSMakeRange(i, j-i);
						username = NSString.substringWithRange(string, r);
						Log.v("Tjesgames", "#### USERNAME " + username);
						break;
					}
				}
				// An empty line accepts the offered guest name.
				write("\n");
			}
			else {
				// The name and the password go out at once, without waiting for the server's
				// prompts. The server's answer is read in the loop below.
				write(username + "\n");
				write(password + "\n");
			}

			write("set prompt\n");
			// This loop ends only on the reply to "set open 1" with the prompt in front of it, so
			// reaching that reply means the login went through.
			write("set open 1\n");

			// Loop to read next server line and process
			// Recognize logins and errors and exit.
			for (;;) {

				string = readLine();
				Log.v("Tjesgames", string);

				if (string.startsWith(("**** Starting FICS session as "))) {
					// "(U)" marks an unregistered session, so a login made with a name is treated
					// as a guest from here on and the login delegate is told.
					if (!guest && NSString.contains(string, "(U)")) {
						guest = true;
						handleGuestUsername();
					}
					if (!guest) {
						String words[] = NSString.words(string);
						// In "**** Starting FICS session as Name(TM) ****" the handle is the sixth
						// word, and shortHandle cuts off its "(TM)" part.
						username = words[5];
						username = shortHandle(username);
					}
				}

				if (string.equals("fics% You are now open to receive match requests.")) {
					// Setting loggedIn before any more I/O means a dropped connection from here on
					// is no longer reported as a failed login.
					loggedIn = true;
					handleLoginSuccess();

					// Sent without a "1 " id because block mode is not on yet. Every later command
					// carries the id, so its reply arrives as a framed block.
					write("iset block 1\n");
					write("1 set echo 0\n");
					write("1 set shout 0\n");
					write("1 set kibitz 1\n");
					write("1 iset gameinfo 1\n");
					write("1 set showownseek 0\n");
					write("1 - channel 4\n");
					write("1 - channel 53\n");
					write("1 set style 12\n");
					write("1 iset pendinfo 1\n");
					write("1 iset ms 1\n");
					// The server's auto-flag setting follows the app's claim-flag setting at login
					// time.
					write("1 set autoflag "+(Settings.fics_claim_flag ? "1" : "0")+"\n");
					write("1 set seek 0\n");
					
					// Called directly because this is already the reader thread; the reply fills
					// in our own stats.
					finger();

					// Only a registered account has messages, stored games, and notify and censor
					// lists to fetch.
					if (!guest) {
						write("1 messages\n");
						write("1 stored\n");
						write("1 =notify\n");
						write("1 =censor\n");
					}

					write("1 games\n");
					write("1 who v\n");

					write("1 iset seekinfo 1\n"); // inform seeks
					write("1 iset seekremove 1\n"); // inform seeks
					write("1 set seek 1\n"); // inform seeks

					break;
				}
				// Closes and returns without touching loggedIn, so the login delegate gets only
				// the invalid-password event.
				if (string.equals("**** Invalid password! ****")) {
					handleInvalidPassword();
					socket.close();
					return;
				}
				if (string.startsWith("Player ") && string.endsWith(" is banned.")) {
					setBanned(true);
				}
			}

			// Holds a line read ahead while collecting a multi-line tell or say. The next pass
			// handles it instead of reading a new line.
			String next_string = null;
			// doStop is checked once per line. A read blocked on the socket is ended only by the
			// socket closing, as requestStop does.
			while (!doStop) {
				// An IndexOutOfBoundsException while handling one line is logged and that line
				// skipped. This covers lines with fewer words or columns than a parser expects,
				// and the session keeps reading.
				try {
			
				if (next_string == null) string = readLine();
				else {
					string = next_string;
					next_string = null;
				}
				if (string == null) continue;
				if (string.startsWith(PROMPT)) string = NSString.substringFromIndex(string, NSString.length(PROMPT));
				if (string.equals("")) continue;

				// A line that begins with BLOCK_END is the tail of a block whose content was read
				// elsewhere, and is skipped.
				c = NSString.characterAtIndex(string, 0);
				if (c == BLOCK_END) continue;
				if (c == BLOCK_START) {
					// block header: <start>id<separator>code<separator>
					int i = 1;
					while (NSString.characterAtIndex(string, i) != BLOCK_SEPARATOR) ++i;
					// Text between the first two separators is the command id; it is parsed here
					// but not used.
					r = NSRange.NSMakeRange(1, i-1);
					NSString.intValue(NSString.substringWithRange(string, r));
					++i;
					int j = i;
					while (NSString.characterAtIndex(string, j) != BLOCK_SEPARATOR) ++j;
					r = NSRange.NSMakeRange(i, j-i);
					// Example header: BLOCK_START, "1", separator, "37", separator, then the reply
					// text. That gives block 37 (BLK_FINGER), and string is cut to the text after
					// the second separator.
					int block = NSString.intValue(NSString.substringWithRange(string, r));
					++j;
					string = NSString.substringFromIndex(string, j);
					// Only the first line of a block's text arrives in string. Cases that just log
					// and continue let the block's other lines go through the free-text handling
					// below, while the others read their own lines up to BLOCK_END.
					switch (block) {
					case BLK_ABORT:
						Log.v("Tjesgames", "ABORT: " + string);
						continue;

					case BLK_ACCEPT:
						Log.v("Tjesgames", "ACCEPT: " + string);
						continue;

					case BLK_ADDLIST:
						Log.v("Tjesgames", "ADDLIST: " + string);
						String words[] = NSString.words(string);

						// The first word carries the handle wrapped in one character on each side,
						// so a word like "[abc]" becomes "abc". words[4] names the list.
						String handle = words[0];
						handle = NSString.substringFromIndex(handle, 1); // drop the first character
						handle = NSString.chop(handle, 1); // drop the last character
						FICSPlayer ficsPlayer;

						if (words[4].equals("notify")) {
							FICSData.notifyList.addObject(handle);
						}
						else if (words[4].equals("censor")) {
							FICSData.censorList.addObject(handle);
						}
						continue;

					case BLK_ADJOURN:
						Log.v("Tjesgames", "ADJOURN: " + string);
						continue;

					case BLK_CLEARMESSAGES:
						Log.v("Tjesgames", "CLEARMESSAGES: " + string);
						continue;

					case BLK_DECLINE:
						Log.v("Tjesgames", "DECLINE: " + string);
						continue;

					case BLK_DRAW:
						Log.v("Tjesgames", "DRAW: " + string);
						continue;

					case BLK_FINGER:
						Log.v("Tjesgames", "FINGER: " + string);
						// For an unknown player, every line up to a lone BLOCK_END is read and
						// dropped, then the delegate is told that the finger is done.
						if ((NSString.hasPrefix(string, "There is no player matching the name "))) {
							while (true) {
								string = readLine();
								Log.v("Tjesgames", "FINGER: " + string);
								if (NSString.length(string) == 1) {
									c = NSString.characterAtIndex(string, 0);
									if (c == BLOCK_END) {
										handleNoFinger();
										break;
									}
								}
							}
							continue;
						}

						// words[2] ends in one extra character that is chopped, so "abc:" becomes
						// "abc"; shortHandle then cuts any "(" or "[" suffix.
						words = NSString.words(string);
						handle = words[2];
						handle = NSString.chop(handle, 1);
						String handle_ = shortHandle(handle);
						ficsPlayer = FICSPlayers.playerForHandle(handle_);
						boolean isTimesealFound = false;
						// A fresh notes list, so fingering the same player again does not add to
						// the old notes.
						ficsPlayer.finger_notes = new NSMutableArray<String>();

						// Reads the finger block line by line until a lone BLOCK_END. The first
						// word selects the rating category, and the next five words are rating,
						// rd, wins, losses and draws.
						while (true) {
							string = readLine();
							Log.v("Tjesgames", "FINGER: " + string);
							if ((NSString.hasPrefix(string, "Blitz"))) {
								words = NSString.words(string);
								ficsPlayer.blitz_stats.rating = NSString.intValue(words[1]);
								ficsPlayer.blitz_stats.rd = NSString.floatValue(words[2]);
								ficsPlayer.blitz_stats.win = NSString.intValue(words[3]);
								ficsPlayer.blitz_stats.loss = NSString.intValue(words[4]);
								ficsPlayer.blitz_stats.draw = NSString.intValue(words[5]);
							}
							else if ((NSString.hasPrefix(string, "Standard"))) {
								words = NSString.words(string);
								ficsPlayer.standard_stats.rating = NSString.intValue(words[1]);
								ficsPlayer.standard_stats.rd = NSString.floatValue(words[2]);
								ficsPlayer.standard_stats.win = NSString.intValue(words[3]);
								ficsPlayer.standard_stats.loss = NSString.intValue(words[4]);
								ficsPlayer.standard_stats.draw = NSString.intValue(words[5]);
							}
							else if ((NSString.hasPrefix(string, "Lightning"))) {
								words = NSString.words(string);
								ficsPlayer.lightning_stats.rating = NSString.intValue(words[1]);
								ficsPlayer.lightning_stats.rd = NSString.floatValue(words[2]);
								ficsPlayer.lightning_stats.win = NSString.intValue(words[3]);
								ficsPlayer.lightning_stats.loss = NSString.intValue(words[4]);
								ficsPlayer.lightning_stats.draw = NSString.intValue(words[5]);
							}
							else if ((NSString.hasPrefix(string, "Wild"))) {
								// not shown
							}
							else {
								// Any other line of at least two characters that does not start
								// with two spaces is kept as a note.
								if ((NSString.length(string) >= 2) && (NSString.characterAtIndex(string, 0) != ' ' || NSString.characterAtIndex(string, 1) != ' ')) ficsPlayer.finger_notes.addObject(string);
							}

							if (NSString.hasPrefix(string, "Timeseal")) {
								isTimesealFound = true;
								continue;
							}

							if (NSString.length(string) == 1) {
								c = NSString.characterAtIndex(string, 0);
								if (c == BLOCK_END) {
									// When the fingered handle is ours, our stats fields point at
									// the same objects as that player's stats.
									if (handle_.equals(username)) {
										blitz_stats = ficsPlayer.blitz_stats;
										standard_stats = ficsPlayer.standard_stats;
										lightning_stats = ficsPlayer.lightning_stats;
									}
									handleFinger();
									break;
								}
								continue;
							}

							if (isTimesealFound && NSString.length(string) >= 3) {
								c = NSString.characterAtIndex(string, 2);
								if (c == ':') {
									continue;
								}
							}
						}

						continue;

					case BLK_FLAG:
						Log.v("Tjesgames", "FLAG: " + string);
						continue;

					case BLK_FOLLOW:
						Log.v("Tjesgames", "(UN)FOLLOW: " + string);
						// Only this exact sentence turns following off; any other reply turns it
						// on.
						if (string.equals("You will not follow any player's games.")) {
							follow = false;
						}
						else {
							follow = true;
						}
						continue;

					case BLK_GAMES:
						Log.v("Tjesgames", "GAMES");
						// Asks for "{Game" notices from now on, so the list built here is kept
						// current by handleGame.
						write("1 set gin 1\n");
						// The empty case sends no update to the delegate, so FICSData.games keeps
						// its earlier content.
						if (string.equals("There are no games in progress.")) continue;
						NSMutableArray<FICSGame> games = new NSMutableArray<FICSGame>();
						while (true) {
							string = readLine();
							if ((string == null) || string.equals("")) continue;
							if (NSString.contains(string, " games displayed.")) {
								handleGamesUpdated(games);
								break;
							}

							// Each row is read as space-separated columns: number, white rating,
							// white handle, black rating, black handle, then a bracketed flag
							// field. The leading spaces of each column are skipped first.
							r = NSString.range(string);

							// number
							while (NSString.characterAtIndex(string, r.location) == ' ') {
								++r.location;
								--r.length;
							}
							String numberStr = NSString.Till_range(string, " ", r);
							int number = NSString.integerValue(numberStr);

							// whiteRating
							r = NSString.skip_range(string, " ", r);
							while (NSString.characterAtIndex(string, r.location) == ' ') {
								++r.location;
								--r.length;
							}
							String whiteRating = NSString.Till_range(string, " ", r);
							// Rows whose rating column holds "(Setup" or "(Exam." are left out of
							// the list.
							if (whiteRating.equals("(Setup")) continue;
							if (whiteRating.equals("(Exam.")) continue;
							
							// whiteHandle
							r = NSString.skip_range(string, " ", r);
							while (NSString.characterAtIndex(string, r.location) == ' ') {
								++r.location;
								--r.length;
							}
							String whiteHandle = NSString.Till_range(string, " ", r);

							// blackRating
							r = NSString.skip_range(string, " ", r);
							while (NSString.characterAtIndex(string, r.location) == ' ') {
								++r.location;
								--r.length;
							}
							String blackRating = NSString.Till_range(string, " ", r);

							// blackHandle
							r = NSString.skip_range(string, " ", r);
							while (NSString.characterAtIndex(string, r.location) == ' ') {
								++r.location;
								--r.length;
							}
							String blackHandle = NSString.Till_range(string, " ", r);

							// private
							r = NSString.skip_range(string, " ", r);
							while (NSString.characterAtIndex(string, r.location) == ' ') {
								++r.location;
								--r.length;
							}
							// Skips the opening bracket of the flag field. The next three
							// characters are private ('p'), game type, and rated ('r'), so "[ br"
							// gives a public rated blitz game.
							++r.location;
							--r.length;
							c = NSString.characterAtIndex(string, r.location);
							boolean isPrivate = (c == 'p');

							// typ
							++r.location;
							--r.length;
							c = NSString.characterAtIndex(string, r.location);
							char typeCharacter = (char)c;

							// rated
							++r.location;
							--r.length;
							c = NSString.characterAtIndex(string, r.location);
							boolean isRated = (c == 'r');

							// find typ
							int typ = -1;
							// Types map to b=0, s=1, l=2 and u=3, the same codes as FICSAd.typ. A
							// row of any other type is left out.
							switch (typeCharacter) {
							case 'b': typ = 0; break;
							case 's': typ = 1; break;
							case 'l': typ = 2; break;
							case 'u': typ = 3; break;
							default: typ = -1; break;
							}
							if (typ == -1) continue;

							FICSGame gam = new FICSGame();
							gam.number = number;
							gam.whiteRating = whiteRating;
							gam.whiteHandle = whiteHandle;
							gam.blackRating = blackRating;
							gam.blackHandle = blackHandle;
							gam.isPrivate = isPrivate;
							gam.typ = typ;
							gam.isRated = isRated;
							games.addObject(gam);
						}

						continue;

					case BLK_ISET:
						Log.v("Tjesgames", "ISET: " + string);
						continue;

					case BLK_MATCH:
						Log.v("Tjesgames", "MATCH: " + string);
						// The delegate hears only about an opponent who is not logged in; other
						// match replies are just logged.
						if (NSString.contains(string, " is not logged in.")) {
							handleOpponentNotLoggedIn();
						}
						continue;

					case BLK_MESSAGES:
						Log.v("Tjesgames", "MESSAGES: " + string);
						// "Messages:" starts the list. It replaces FICSData.messages and is read
						// up to a lone BLOCK_END.
						if (string.equals("Messages:")) {
							FICSData.messages = new NSMutableArray<FICSMessage>();
							FICSMessage message = null;
							while (true) {
								string = readLine();
								Log.v("Tjesgames", string);
								c = NSString.characterAtIndex(string, 0);
								if (NSString.length(string) == 1) {
									if (c == BLOCK_END) break;
									continue;
								}
								Log.v("Tjesgames", "MESSAGES: " + string);

								// A continuation line is added to the previous message after its
								// first four characters are cut off.
								if (c == '\\') {
									// continuation line starts with a backslash
									string = NSString.substringFromIndex(string, 4);
									message.text = NSString.stringByAppendingString(message.text, string);
									continue;
								}
								// "1. abc at T: hi" gives handle "abc", date "T" and text "hi":
								// the text after ". ", then up to the first space, then between "
								// at " and ": ".
								message = new FICSMessage();
								string = NSString.substringAfterString(string, ". ");
								message.handle = NSString.substringToString(string, " ");
								string = NSString.substringAfterString(string, " at ");
								message.date = NSString.substringToString(string, ": ");
								string = NSString.substringAfterString(string, ": ");
								message.text = string;
								Log.v("Tjesgames", message.handle);
								Log.v("Tjesgames", message.date);
								Log.v("Tjesgames", message.text);

								FICSData.messages.addObject(message);
							}
							continue;
						}
						// Any other reply to the messages command is read up to BLOCK_END and
						// dropped.
						while (true) {
							string = readLine();
							if (NSString.length(string) == 1) {
								c = NSString.characterAtIndex(string, 0);
								if (c == BLOCK_END) break;
								continue;
							}
						}
						continue;

					case BLK_NEWS:
						Log.v("Tjesgames", "NEWS");

						// Both forms read their own lines up to BLOCK_END, so news lines never
						// reach the free-text handling.
						if (NSString.hasPrefix(string, "Index of news items ")) {
							NSMutableArray<FICSNews> newss = new NSMutableArray<FICSNews>();
							while (true) {
								string = readLine();
								c = NSString.characterAtIndex(string, 0);
								if (c == BLOCK_END) break;
								r = NSString.range(string);
								while (NSString.characterAtIndex(string, r.location) == ' ') {
									++r.location;
									--r.length;
								}
								String numberStr = NSString.Till_range(string, " ", r);
								int number = NSString.integerValue(numberStr);
								r = NSString.skip_range(string, "(", r);
								String date = NSString.Till_range(string, ")", r);
								r = NSString.skip_range(string, ")", r);
								r = NSString.skip_range(string, " ", r);
								String title = NSString.substringWithRange(string, r);
								FICSNews news = new FICSNews();
								news.number = number;
								news.date = date;
								news.title = title;
								newss.addObject(news);
							}

							newss.reverse();
							continue;
						}

						r = NSString.range(string);
						while (NSString.characterAtIndex(string, r.location) == ' ') {
							++r.location;
							--r.length;
						}
						String numberStr = NSString.Till_range(string, " ", r);
						int number = NSString.integerValue(numberStr);

						String text = "";
						while (true) {
							string = readLine();
							if (NSString.length(string) == 1) {
								c = NSString.characterAtIndex(string, 0);
								if (c == BLOCK_END) break;
							}
							text = text + string + '\n';
						}
						FICSNews news = new FICSNews();
						news.number = number;
						news.text = text;
						continue;

					// The reply to an observe command: virgin makes the next "<12>" set up the
					// observed board.
					case BLK_OBSERVE:
						Log.v("Tjesgames", "OBSERVE: " + string);
						state = FICS.STATE_OBSERVING;
						virgin = true;
						continue;

					case BLK_REMATCH:
						Log.v("Tjesgames", "REMATCH: " + string);
						continue;

					case BLK_RESIGN:
						Log.v("Tjesgames", "RESIGN");
						continue;

					case BLK_SAY:
						Log.v("Tjesgames", "SAY: " + string);
						continue;

					case BLK_SET:
						Log.v("Tjesgames", "SET: " + string);
						continue;

					case BLK_SHOWLIST:
						Log.v("Tjesgames", "SHOWLIST: " + string);
						words = NSString.words(string);
						NSMutableArray<String> list = new NSMutableArray<String>();
						// The header gives the list name in words[1] and the count in words[3].
						// Lines are read until that many names are collected, so a count of 5
						// split over lines of 3 and 2 names takes two reads.
						int n = NSString.intValue(words[3]);
						int count = 0;
						while (count < n) {
							String line = readLine();
							String lineWords[] = NSString.words(line);
							count += lineWords.length;
							for (int k = 0; k < lineWords.length; ++k) {
								handle = lineWords[k];
								Log.v("Tjesgames", "ADD: [" + line + "]");
								list.addObject(handle);
							}
						}
						
						// Each listed player is flagged as a friend or as censored, and the new
						// list replaces the old one whole.
						if (words[1].equals("notify")) {
							for (int k = 0; k < list.count(); ++k) {
								handle = list.objectAtIndex(k);
								ficsPlayer = FICSPlayers.playerForHandle(handle);
								ficsPlayer.isFriend = true;
							}
							FICSData.notifyList = list;
							handleFriendsUpdated();
						}
						else if (words[1].equals("censor")) {
							for (int k = 0; k < list.count(); ++k) {
								handle = list.objectAtIndex(k);
								ficsPlayer = FICSPlayers.playerForHandle(handle);
								ficsPlayer.isCensored = true;
							}
							FICSData.censorList = list;
							handleCensorUpdated();
						}

						continue;

					case BLK_STORED:
						Log.v("Tjesgames", "STORED");
						FICSData.stored = new NSMutableArray<FICSStored>();
						while (true) {
							string = readLine();
							if (NSString.length(string) == 1) {
								c = NSString.characterAtIndex(string, 0);
								if (c == BLOCK_END) break;
								continue;
							}
							// Only lines with ':' at offset 2 are entries; others are skipped.
							if (string.length() < 3) continue;
							c = NSString.characterAtIndex(string, 2);
							if (c != ':') continue;

							Log.v("Tjesgames", "STORED:" + string);
							FICSStored stored = new FICSStored();
							// Fixed columns: the handle starts at offset 6 and runs to the next
							// space, and the rest from offset 52 is kept as the date.
							stored.handle = NSString.substringToString(NSString.substringFromIndex(string, 6), " ");
							stored.date = NSString.substringFromIndex(string, 52);
							Log.v("Tjesgames", stored.handle);
							Log.v("Tjesgames", stored.date);

							FICSData.stored.addObject(stored);
						}

						continue;

					case BLK_SUBLIST:
						Log.v("Tjesgames", "SUBLIST: " + string);
						// Removing a name that is not on the list changes nothing.
						if (NSString.contains(string, " is not in your ")) continue;
						// Same word layout as BLK_ADDLIST: the wrapped handle is words[0] and the
						// list name is words[4].
						words = NSString.words(string);
						handle = words[0];
						handle = NSString.substringFromIndex(handle, 1); // drop the first character
						handle = NSString.chop(handle, 1); // drop the last character

						if (words[4].equals("notify")) {
							FICSData.notifyList.removeObject(handle);
							handleFriendsUpdated();
						}
						else if (words[4].equals("censor")) {
							FICSData.censorList.removeObject(handle);
							handleCensorUpdated();
						}
						continue;

					case BLK_TAKEBACK:
						Log.v("Tjesgames", "TAKEBACK");
						continue;

					case BLK_TELL:
						Log.v("Tjesgames", "TELL: " + string);
						continue;

					case BLK_UNOBSERVE:
						Log.v("Tjesgames", "UNOBSERVE: " + string);
						continue;

					case BLK_WHO:
						Log.v("Tjesgames", "WHO");
						// Sent after the first who reply, so player notices are switched on only
						// once the player list exists.
						write("1 iset pin 1\n");
						// The two lines after the header are read and dropped before the rows.
						string = readLine();
						string = readLine();
						NSMutableArray<FICSPlayer> players = new NSMutableArray<FICSPlayer>();
						while (true) {
							string = readLine();
							if (string.equals("")) continue;
							if (NSString.contains(string, " Players Displayed")) break;
							// Rows with a space at offset 10 hold no handle and are skipped.
							if (NSString.characterAtIndex(string, 10) == ' ') continue;
							{
								// Fixed columns: an 18-wide handle at offset 10, then 4-character
								// ratings at offsets 28, 40 and 52, 12 apart.
								int pos = 10;

								r = NSRange.NSMakeRange(pos, 18);
								String fullHandle = NSString.substringWithRange(string, r);
								fullHandle = NSString.stringByTrimmingTrailingWhitespaces(fullHandle);
								pos += 18;

								r = NSRange.NSMakeRange(pos, 4);
								String standardRating = NSString.substringWithRange(string, r);
								pos += 12;

								r = NSRange.NSMakeRange(pos, 4);
								String blitzRating = NSString.substringWithRange(string, r);
								pos += 12;

								r = NSRange.NSMakeRange(pos, 4);
								String lightningRating = NSString.substringWithRange(string, r);
								pos += 12;

								// The handle before any "(" is the lookup key, while fullHandle
								// keeps suffixes such as "(U)", from which the guest flag comes.
								String handle__ = fullHandle;
								r = NSString.rangeOfString(handle__, "(");
								if (r.location != Integer.MAX_VALUE) {
									handle__ = NSString.substringToIndex(handle__, r.location);
								}

								ficsPlayer = FICSPlayers.playerForHandle(handle__);
								ficsPlayer.fullHandle = fullHandle;
								ficsPlayer.isGuest = NSString.contains(fullHandle, "(U)");
								ficsPlayer.blitzRating = blitzRating;
								ficsPlayer.standardRating = standardRating;
								ficsPlayer.lightningRating = lightningRating;
								ficsPlayer.isOnline = true;
								players.addObject(ficsPlayer);

							}
						}	
						// Reads one more line after the " Players Displayed" line so it does not
						// reach the main handling.
						readLine();
						handlePlayersUpdated(players);
						continue;

					case BLK_SEEK:
						Log.v("Tjesgames", "SEEK: " + string);
						continue;

					case BLK_SOUGHT:
						Log.v("Tjesgames", "SOUGHT");
						// The first line and every line after it are logged until one contains "
						// ads displayed.".
						while (!NSString.contains(string, " ads displayed.")) {
							Log.v("Tjesgames", string);
							string = readLine();
						}
						continue;

					case BLK_PLAY:
						Log.v("Tjesgames", "PLAY " + block + " " + string);
						continue;

					case BLK_ERROR_BADCOMMAND:
						Log.v("Tjesgames", "BAD COMMAND: " + string);
						continue;

					case BLK_ERROR_NOSEQUENCE:
						continue;

					default:
						Log.v("Tjesgames", "STRING: " + block + " " + string);
						continue;

					}
				}
				
				Log.v("Tjesgames", "=> " + string);

				String words[] = NSString.words(string);

				if (words.length == 0) {
					continue;
				}

				// Another login with the same name: stop(true) closes the socket, so the next read
				// ends the loop.
				if ((NSString.contains(string, "you can't both be logged in."))) {
					handleDoubleLogin();
					continue;
				}

				// replies to the settings sent after login
				if (NSString.contains(string, "You will now not hear communications echoed.")) continue;
				if (NSString.contains(string, "You will not hear shouts.")) continue;
				if (NSString.contains(string, "You will now hear kibitzes.")) continue;
				if (NSString.contains(string, "Style 12 set.")) continue;
				if (NSString.contains(string, "gameinfo set.")) continue;
				if (NSString.contains(string, "Auto-flagging disabled.")) continue;
				if (NSString.contains(string, "seekinfo set.")) continue;
				if (NSString.contains(string, "seekremove set.")) continue;
				if (NSString.contains(string, "You will now see seek ads.")) continue;

				// "<wa>" lines go whole to the delegate; for "<wd>" only the second word, the
				// handle, goes on.
				if (words[0].equals("<wa>")) {
					handlePlayerArrived(string);
					continue;
				}
				if (words[0].equals("<wd>")) {
					String playerLeft = words[1];
					handlePlayerLeft(playerLeft);
					continue;
				}
				if (words[0].equals("<pr>")) continue;
				// The offer goes to the play delegate while we play, and to the main delegate when
				// idle or observing.
				if (words[0].equals("<pf>")) {
					FICSOffer offer = new FICSOffer(string);
					if (state == FICS.STATE_IDLE) {
						handleOffer(offer);
					}
					else if (state == FICS.STATE_PLAYING) {
						handlePlayOffer(offer);
					}
					else if (state == FICS.STATE_OBSERVING) {
						handleOffer(offer);
					}
					continue;
				}
				if (words[0].equals("ROBOadmin(*)(TD)")) continue;
				// Both kinds of line set the title used when the next game or observation starts.
				if (words[0].equals("Creating:")) {
					title = NSString.substringAfterString(string, ": ");
					continue;
				}
				if (words[0].equals("Game")) {
					title = NSString.substringAfterString(string, ": ");
					continue;
				}
				// Layout "{Game 7 (a vs. b) Creating ...}": words[1] is the number, words[2] "(a"
				// loses its first character, words[4] "b)" loses its last, and words[5] is the
				// kind.
				if (words[0].equals("{Game")) {
					// When idle, a line naming us as one side starts our own game. It sets our
					// color, the opponent and the names, and virgin makes the next "<12>" set up
					// the board.
					if (state == FICS.STATE_IDLE) {
						String whiteName = words[2];
						whiteName = NSString.substringFromIndex(whiteName, 1);
						String blackName = words[4];
						blackName = NSString.chop(blackName, 1);
						String kind = words[5];
						isContinuing = kind.equals("Continuing");
						boolean isWhite = whiteName.equals(username);
						boolean isBlack = blackName.equals(username);
						if (isWhite || isBlack) {
							String
							otherHandle = null;
							if (isWhite) {
								setOurColor(0);
								otherHandle = blackName;
							}
							else {
								setOurColor(1);
								otherHandle = whiteName;
							}
							opponent = FICSPlayers.playerForHandle(shortHandle(otherHandle));
							Log.v("Tjesgames", "our color = " + ourColor());

							String pieces[] = { whiteName, blackName };
							handlePlayers(pieces);
							state = FICS.STATE_PLAYING;
							virgin = true;
						}
					}
					else if (state == FICS.STATE_PLAYING) {
						// A later "{Game" line naming us while playing is the end of our game.
						String
						whiteName,
						blackName;

						whiteName = words[2];
						whiteName = NSString.substringFromIndex(whiteName, 1);
						blackName = words[4];
						blackName = NSString.chop(blackName, 1);
						boolean isWhite = NSString.isEqualToString(whiteName, username);
						boolean isBlack = NSString.isEqualToString(blackName, username);
						if (isWhite || isBlack) {
							// Waits for the last move's animation, as for an observed game, so the
							// saved game has that move.
							lock();
							unlock();
							handlePlayEnd(string);
							state = FICS.STATE_IDLE;
						}
					}
					else if (state == FICS.STATE_OBSERVING) {
						// When observing, only the line for the observed game number ends the
						// observation, after any animation has finished.
						int nr = NSString.intValue(words[1]);
						if (nr == observeNr) {
							lock();
							unlock();
							handleObserveDone(string);
							observeNr = -1;
						}
					}
					// Every "{Game" line also updates the game list, whatever the state.
					handleGame(string);
					continue;
				}
				if (NSString.contains(string, " is a private game.")) {
					handleAlert(string);
					continue;
				}

				if (words[0].equals("<g1>")) {
					// Keeps the game number so the later "{Game" line for the same game can be
					// matched.
					int nr = NSString.intValue(words[1]);
					// <g1> 222 p=0 t=untimed r=1 u=1,1 it=1,1 i=1,1 pt=0 rt=0 ts=0,0 m=1 n=1

					String gameType = "";
					Iterator<Map.Entry<String, String>> it = NSString.dictionary(string).entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						String key = entry.getKey();
						String value = entry.getValue();

						// p = isPrivate
						// t = gameType
						// r = isRated
						// u = unregistered players
						// it = initial times
						// i = increments

						if		(key.equals("p"))			{ boolean isPrivate = value.equals("1");}
						else if (key.equals("t"))			{ gameType = value; }
						else if (key.equals("r"))			{ boolean isRated = value.equals("1"); }
						else if (key.equals("u"))			{ String vals[] = NSString.componentsSeparatedByString(value, ",");
															  boolean u1 = vals[0].equals("1");
															  boolean u2 = vals[1].equals("1");
															}
						else if (key.equals("it"))			{ String vals[] = NSString.componentsSeparatedByString(value, ",");
															  int it1 = NSString.intValue(vals[0]);
															  int it2 = NSString.intValue(vals[1]);
															}
						else if (key.equals("i"))			{ String vals[] = NSString.componentsSeparatedByString(value, ",");
															  int i1 = NSString.intValue(vals[0]);
															  int i2 = NSString.intValue(vals[1]);
															}
						else if (key.equals("pt"))			{ }
						else if (key.equals("rt"))			{ }
						else if (key.equals("ts"))			{ String vals[] = NSString.componentsSeparatedByString(value, ",");
															  boolean ts1 = vals[0].equals("1");
															  boolean ts2 = vals[1].equals("1");
															}
					}

					if (gameType.equals("untimed")) {
						observeNr = nr;
					}
					else {
						observeNr = nr;
					}
					continue;
				}

				else if (words[0].equals("<12>")) {
					// Positions that arrive while idle are ignored.
					if (state == FICS.STATE_IDLE) {
					}
					else if (state == FICS.STATE_PLAYING) {
						if (virgin) {
							String fen;
							// A continued game starts from the board in this line; a new one
							// starts from the initial position.
							if (isContinuing) {
								fen = notation12ToFen(string);
							}
							else {
								GameController.sharedInstance();
								fen = GameController.getInitialPosition();
							}
							playing = true;
							// The first lock() takes the token, and the second waits until it has
							// been set back to 0 after the game start was handled. Only then do
							// the title and the first position go on.
							lock();
							handleGameStart(fen);
							lock();
							unlock();

							handlePlayTitle(title);

							// Cleared first, so a stored FEN is left only for a continued game.
							FICSData.fen = "";
							if (isContinuing) {
								handleFen(fen);
							}
						}

						// words[24] and words[25] are white's and black's remaining time.
						whiteTime = NSString.intValue(words[24]);
						blackTime = NSString.intValue(words[25]);

						// A running clock is stopped around the two updates and started again, so
						// it ends in the same running state with both new times.
						boolean running = JNI.gameClockIsRunning();
						if (running) {
							JNI.gameClockStop();
						}
						JNI.gameClockSetTime(0, whiteTime);
						JNI.gameClockSetTime(1, blackTime);
						if (running) {
							JNI.gameClockStart();
						}
						handlePlayTime();

						// Taken before deciding. Each branch below either gives it back at once or
						// leaves it held while the opponent's move is animated.
						lock();

						String color = words[9]; // W/B
						// words[26] is the number of the move about to be played. After 1.e4,
						// black to move with move 1 gives (1-1)*2+1 = 1; after 1...e5, white to
						// move with move 2 gives 2.
						int plyNew = (NSString.intValue(words[26]) - 1) * 2 + (color.equals("W") ? 0 : 1);
						Log.v("Tjesgames", "ply " + ply + " " + plyNew);
						if (virgin) {
							virgin = false;
							unlock();
						}
						else if (plyNew > ply) {
							boolean moveColor = color.equals("W") ? true : false;
							// The color in "<12>" is the side to move, so if it is our color the
							// opponent has just moved. words[29] then holds that move.
							if (moveColor == (ourColor() == 0)) { // 0=white
								// same color means they played
								String move = words[29];
								Log.v("Tjesgames", "They played " + move);
								handlePlayMove(move);
							}
							else {
								// other color means it was our own move
								unlock();
							}
						}
						else if (plyNew < ply) {
							// Released before the takeback loop, which takes it again once per
							// undone half-move. Going from ply 10 to 8 gives two takebacks, and
							// each waits until the previous one has been set back to 0.
							unlock();
							// takeback
							int d = ply - plyNew;
							for (int i = 0; i < d; ++i) {
								lock();
								Log.v("Tjesgames", "TAKEBACK");
								handlePlayTakeback();
							}
						}
						else {
							// only clocks changed
							unlock();
						}
						
						// Stored after every position so the next "<12>" compares against it.
						ply = plyNew;
					}
					else if (state == FICS.STATE_OBSERVING) {
						// The first position of an observation sets the game phase and tells the
						// delegate, then waits, as in the play branch, until that start has been
						// handled.
						if (virgin) {
							Log.v("Tjesgames", "VIRGIN");
							GameController.sharedInstance();
							GameController.phase = GameController.PHASE_PLAY;
							lock();
							handleObserveStart();
							lock();
							unlock();
							handleObserveTitle(title);
						}

						// Same ply formula as in the play branch; the side to move is not used to
						// pick the mover here, since every forward step is shown.
						String color = words[9]; // W/B
						int plyNew = (NSString.intValue(words[26]) - 1) * 2 + (color.equals("W") ? 0 : 1);
						Log.v("Tjesgames", "ply " + ply + " " + plyNew);

						if (virgin) {
							String fen = notation12ToFen(string);
							// lock() waits for any pending animation, and unlock() follows right
							// after posting, so the reader does not wait for the FEN to be drawn.
							lock();
							handleObserveFen(fen);
							unlock();
						}
						whiteTime = NSString.intValue(words[24]);
						blackTime = NSString.intValue(words[25]);

						boolean running = JNI.gameClockIsRunning();
						if (running) {
							JNI.gameClockStop();
						}
						JNI.gameClockSetTime(0, whiteTime);
						JNI.gameClockSetTime(1, blackTime);
						if (running) {
							JNI.gameClockStart();
						}
						handleObserveTime();

						lock();

						// A forward step leaves the token held for the move animation; other cases
						// give it back at once.
						if (virgin) {
							virgin = false;
							unlock();
						}
						else if (plyNew > ply) {
							String move = words[29];
							Log.v("Tjesgames", "They played " + move);
							handleObserveMove(move);
						}
						else if (plyNew < ply) {
							unlock();
							// takeback
							int d = ply - plyNew;
							// One takeback per undone half-move, each waiting for the token as in
							// the play branch.
							for (int i = 0; i < d; ++i) {
								lock();
								Log.v("Tjesgames", "TAKEBACK");
								handleObserveTakeback();
							}
						}
						else {
							// same ply, nothing changed
							unlock();
						}
						
						ply = plyNew;
					}
					
					continue;
				}
				else if (string.equals("No ratings adjustment done.")) {
					continue;
				}
				else if (string.startsWith("You are now observing game ")) {
					// Same effect as the observe block reply: the next "<12>" sets up a fresh
					// observed board.
					state = FICS.STATE_OBSERVING;
					virgin = true;
					continue;
				}
				else if (NSString.contains(string, "Removing game ") && NSString.contains(string, " from observation list.")) {
					// Leaving observation sets the state back to idle.
					state = FICS.STATE_IDLE;
					continue;
				}
				else if (words[0].equals("<sc>")) {
					continue;
				}

				else if (words[0].equals("<s>")) {
					// "<s>" lines add a seek ad and "<sr>" lines remove ads by number.
					handleCreateAd(string);
					continue;
				}
				else if (words[0].equals("<sr>")) {
					handleRemoveAds(string);
					continue;
				}

				else if (words.length >= 4 && (words[2].equals("seeking") || words[3].equals("seeking"))) {
					// Lines whose third or fourth word is "seeking" are dropped; the length check
					// keeps words[3] in range.
					continue;
				}
				else if (NSString.contains(string, "player(s) saw the seek.")) {
					handleSeekResponse(string);
					continue;
				}
				else if (NSString.contains(string, " declines the match offer.")) {
					handleAlert(string);
					continue;
				}
				else if (NSString.contains(string, " accepts the match offer.")) {
					continue;
				}
				else if (NSString.contains(string, " accepts the takeback request.")) {
					handleAlert(string);
					continue;
				}
				else if (NSString.contains(string, " tells you:")) {
					// tells may span more than one line
					while (true) {
						// Continuation lines start with a backslash, and their first four
						// characters are cut off before joining. The first other line stays in
						// next_string, so the next pass handles it.
						next_string = readLine();
						c = NSString.characterAtIndex(next_string, 0);
						if (c == '\\') {
							string = NSString.stringByAppendingString(string, NSString.substringFromIndex(next_string, 4));
						}
						else {
							// next_string has not been processed yet, so don't throw away
							if (state == FICS.STATE_IDLE) {
								// When idle the tell goes to the main delegate, and while playing
								// to the play path. While observing neither is called.
								handleMessage(string);
							}
							else if (state == FICS.STATE_PLAYING) {
								handlePlayMessage(string);
							}
							break;
						}
					}
					continue;

				}

				else if (NSString.contains(string, " says:")) {
					// says may span more than one line
					while (true) {
						// Same look-ahead as for tells, but a say always goes through the play
						// path.
						next_string = readLine();
						c = NSString.characterAtIndex(next_string, 0);
						if (c == '\\') {
							string = NSString.stringByAppendingString(string, NSString.substringFromIndex(next_string, 4));
						}
						else {
							// next_string has not been processed yet, so don't throw away
							handlePlayMessage(string);
							break;
						}
					}
					continue;

				}
				else if ((string.equals("The following message was received:"))) {
					// The message text is on the next line, in the form handle, " at ", date, ":
					// ", text. It is added to FICSData.messages before the delegate is told.
					string = readLine();
					FICSMessage message = new FICSMessage();
					message.handle = NSString.substringToString(string, " ");
					string = NSString.substringAfterString(string, " at ");
					message.date = NSString.substringToString(string, ": ");
					string = NSString.substringAfterString(string, ": ");
					message.text = string;
					Log.v("Tjesgames", message.handle);
					Log.v("Tjesgames", message.date);
					Log.v("Tjesgames", message.text);

					FICSData.messages.addObject(message);
					handleMessageReceived();
					continue;
				}

				else if ((NSString.contains(string, "Your opponent has aborted the game on move one."))) {
					continue;
				}
				else if ((NSString.contains(string, " would like to abort the game; type \"abort\" to accept."))) {
					continue;
				}
				else if ((NSString.contains(string, " would like to take back "))) {
					continue;
				}
				else if ((NSString.contains(string, ", who has an adjourned game with you, has arrived."))) {
					continue;
				}
				else if ((NSString.contains(string, "Type \"pending\" to see the list of offers."))) {
					continue;
				}
				else if ((NSString.contains(string, "You are already offering an identical match to "))) {
					continue;
				}
				else if (NSString.hasPrefix(string, "Challenge: ")) {
					continue;
				}
				else if (string.equals("You can \"accept\" or \"decline\", or propose different parameters.")) {
					continue;
				}
				else if (((NSString.contains(string, ", whom you were challenging, has departed.")))) {
					continue;
				}
				else if (NSString.contains(string, "Challenge to ") && NSString.contains(string, " withdrawn.")) { 
					continue;
				}
				else if (NSString.contains(string, " rating adjustment: ")) {
					handleAlert(string);
					continue;
				}

				else if (NSString.contains(string, "You have no aliases.")) {
					continue;
				}

				else if (NSString.contains(string, "**** Auto-logout because you were idle more than 60 minutes. ****")) {
					// Only marks the ending; the loop keeps reading until the socket fails or
					// doStop is set.
					closedNormally = true;
					continue;
				}
				// Lines that match nothing above are only logged.
				Log.v("Tjesgames", "==> " + string);
				} catch (IndexOutOfBoundsException e) {
					Log.v("Tjesgames", "IndexOutOfBoundsException: " + string);
				}
			}

			// Reached only when doStop ends the loop; a failure ends at the catch clauses instead.
			try {
				socket.close();
			} catch (IOException e) {
				Log.v("Tjesgames", "IOException");
			}
		} catch (UnknownHostException e) {
			// A lookup failure always counts as a failed login.
			Log.v("Tjesgames", "UnknownHostException");
			handleLoginException(new NSException());
		} catch (IOException e) {
			Log.v("Tjesgames", "IOException");
			// Before the login is through (no connection, or it broke off) this is a failed login.
			if (!loggedIn) handleLoginException(new NSException());
		}
	}

	/**
	 * Each handle* method below is called on the reader thread and hands its event to the matching
	 * postHandle* method, which posts it to mHandler.
	 */
	private void handleLoginException(NSException e) {
		postHandleLoginException(e);
	}

	private void handleAbuse() {
		postHandleAbuse();
	}

	private void handleGuestUsername() {
		postHandleGuestUsername();
	}

	private void handleInvalidPassword() {
		postHandleInvalidPassword();
	}

	private void handleLoginSuccess() {
		postHandleLoginSuccess();
	}

	/**
	 * Runs on the reader thread. stop(true) closes the socket and posts the dismiss event before
	 * the double-login event, so the login delegate gets them in that order.
	 */
	private void handleDoubleLogin() {
		stop(true);
		postHandleDoubleLogin();
	}

	private void handleException(NSException e) {
		postHandleException(e);
	}
	
	private void handleDismiss() {
		postHandleDismiss();
	}

	/**
	 * An unknown player is reported through the same finger callback as a found one.
	 */
	private void handleNoFinger() {
		postHandleFinger();
	}

	private void handleFinger() {
		postHandleFinger();
	}
	
	private void handleMessageReceived() {
		postHandleMessageReceived();
	}

	private void handleFriendsUpdated() {
		postHandleFriendsUpdated();
	}

	private void handleCensorUpdated() {
		postHandleCensorUpdated();
	}

	private void handleClearAds() {
		postHandleClearAds();
	}
	
	private void handleCreateAd(String string) {
		String words[] = NSString.words(string);
		FICSAd ad = new FICSAd();
		ad.str = string;
		// words[1] is the ad number; the rest of the line is read as key=value pairs.
		ad.nr = NSString.intValue(words[1]);
		ad.valid = true;

		NSDictionary<String,String> dict = NSString.dictionary(string);
		Iterator<Map.Entry<String, String>> it = dict.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,String> entry = it.next(); 
			String key = entry.getKey();
			String value = entry.getValue();
			if		(NSString.isEqualToString(key, "w")) {		ad.name = value; }
			else if (NSString.isEqualToString(key, "ti")) {		int val = NSString.intValue(value);
																// Bit value 2 of "ti" marks a computer, so ti=2 or
																// ti=3 sets computer to true.
																ad.computer = ((val & 2) != 0);
																}
			else if (NSString.isEqualToString(key, "rt")) {		ad.rating = NSString.intValue(value); }
			else if (NSString.isEqualToString(key, "t")) {		ad.tim0 = NSString.intValue(value); }
			else if (NSString.isEqualToString(key, "i")) {		ad.tim1 = NSString.intValue(value); }
			else if (NSString.isEqualToString(key, "r")) {		ad.rated = NSString.isEqualToString(value, "r"); }
			else if (NSString.isEqualToString(key, "tp")) {		ad.typ = -1;
																if (NSString.isEqualToString(value, "blitz")) ad.typ = 0;
																if (NSString.isEqualToString(value, "standard")) ad.typ = 1;
																if (NSString.isEqualToString(value, "lightning")) ad.typ = 2;
																if (NSString.isEqualToString(value, "untimed")) ad.typ = 3;
																}
			else if (NSString.isEqualToString(key, "c")) {		ad.fixedColor = !NSString.isEqualToString(value, "?");
																if (NSString.isEqualToString(value, "W")) ad.color = 0;
																if (NSString.isEqualToString(value, "B")) ad.color = 1;
																}
			else if (NSString.isEqualToString(key, "rr")) {		String vals[] = NSString.componentsSeparatedByString(value, "-");
																// "rr" holds a low-high range, so "0-9999" gives
																// rating0 0 and rating1 9999.
																ad.rating0 = NSString.intValue(vals[0]);
																ad.rating1 = NSString.intValue(vals[1]);
																}
			else if (NSString.isEqualToString(key, "a")) {		}
			else if (NSString.isEqualToString(key, "f")) {		}
		}
		
		// An ad whose "tp" is none of the four known types, or that has no "tp" at all, is
		// dropped.
		if (ad.typ == -1) return;

		// Rated ads are not shown to a guest.
		if (guest && ad.rated) {
			return;
		}

		postHandleCreateAd(ad);
	}
		
	private void handleRemoveAds(String string) {
		String words[] = NSString.words(string);
		// words[0] is the "<sr>" tag; the ad numbers follow it.
		for (int i = 1; i < words.length; ++i) {
			int nr = NSString.intValue(words[i]);
			postHandleRemoveAd(nr);
		}
	}

	private void handleGamesUpdated(NSMutableArray<FICSGame> games) {
		// Kept here too: the first reply comes before the FICS main screen is the delegate.
		FICSData.games = games;
		postHandleGamesUpdated(games);
	}
	
	private void handleGame(String string) {
		String
		whiteHandle,
		blackHandle;

		// Same word layout as in loop(): number, then the white and black handles with their
		// parentheses cut off.
		String words[] = NSString.words(string);
		int number = NSString.integerValue(words[1]);
		whiteHandle = words[2];
		whiteHandle = NSString.substringFromIndex(whiteHandle, 1);
		blackHandle = words[4];
		blackHandle = NSString.chop(blackHandle, 1);

		// A resumed (Continuing) game is in progress too.
		if (NSString.contains(string, "Creating") || NSString.contains(string, "Continuing")) {
			// A starting or resumed game is added to the list with a type from its text. A line
			// that names none of the four types posts nothing.
			FICSGame gam = new FICSGame();
			gam.number = number;
			gam.whiteHandle = whiteHandle;
			gam.blackHandle = blackHandle;
			gam.isRated = NSString.contains(string, " rated ");
			boolean isBlitz = NSString.contains(string, " blitz ");
			boolean isStandard = NSString.contains(string, " standard ");
			boolean isLightning = NSString.contains(string, " lightning ");
			boolean isUntimed = NSString.contains(string, " untimed ");
			boolean good = isBlitz | isStandard | isLightning | isUntimed;

			if (good) {
				if (isBlitz) gam.typ = 0;
				if (isStandard) gam.typ = 1;
				if (isLightning) gam.typ = 2;
				if (isUntimed) gam.typ = 3;
				postHandleCreateGame(gam);
			}

		}
		else {
			// Any other "{Game" line, such as a result, removes that game number from the list.
			postHandleRemoveGame(number);
		}
	}

	private void handleSeekResponse(String string) {
		postHandleSeekResponse(string);
	}
	
	private void handleOpponentNotLoggedIn() {
		postHandleOpponentNotLoggedIn();
	}
	
	private void handleGameStart(String fen) {
		postHandleGameStart(fen);
	}

	private void handleOffer(FICSOffer offer) {
		postHandleOffer(offer);
	}

	// observe interface
	
	private void handleObserveStart() {
		postHandleObserveStart();
	}

	private void handleAlert(String string) {
		postHandleAlert(string);
	}

	private void handleMessage(String s) {
		String handle;
		NSRange r;
		// "abc tells you: hi" gives handle "abc" (up to the first space) and message "hi" (after
		// ": ").
		r = NSString.range(s);
		handle = NSString.Till_range(s, " ", r);
		r = NSString.skip_range(s, ": ", r);
		String message = NSString.substringWithRange(s, r);
		postHandleMessage_from(message, handle);
	}

	private void handlePlayersUpdated(NSMutableArray<FICSPlayer> players) {
		// The new list replaces FICSData.players before the delegate is told.
		FICSData.players = players;
		postHandlePlayersUpdated();
	}

	private void handlePlayerArrived(String string) {
		postHandlePlayerArrived(string);
	}

	private void handlePlayerLeft(String handle) {
		postHandlePlayerLeft(handle);
	}

	private void handleObserveTitle(String titleGame) {
		postHandleObserveTitle(titleGame);
	}
	
	private void handleObserveFen(String fen) {
		postHandleObserveFen(fen);
	}
	
	private void handleObserveMove(String move) {
		postHandleObserveMove(move);
	}

	private void handleObserveTime() {
		postHandleObserveTime();
	}

	private void handleObserveTakeback() {
		postHandleObserveTakeback();
	}

	private void handleObserveDone(String status) {
		postHandleObserveDone(status);
	}

	// play interface
	
	private void handlePlayTitle(String titleGame) {
		postHandlePlayTitle(titleGame);
	}
	
	private void handlePlayTime() {
		postHandlePlayTime();
	}

	private void handlePlayTakeback() {
		postHandlePlayTakeback();
	}

	private void handlePlayMove(String move) {
		postHandlePlayMove(move);
	}

	private void handlePlayEnd(String status) {
		// Cleared before posting; afterwards the stored-games list is asked for again, the ads are
		// cleared and seek info is switched on again.
		playing = false;
		postHandlePlayEnd(status);
		// retrieve stored games list again
		write("1 stored\n");
		handleClearAds();
		write("1 iset seekinfo 1\n"); // inform seeks
	}

	private void handlePlayMessage(String message) {
		// Each message reaches both the main delegate and the play delegate.
		handleMessage(message);
		postHandlePlayMessage(message);
	}

	private void handlePlayOffer(FICSOffer offer) {
		postHandlePlayOffer(offer);
	}

	private void postHandleLoginException(final NSException ex) {
		// Login callbacks do not check loginDelegate; the Runnable reads the field when it runs on
		// mHandler's thread.
		mHandler.post(new Runnable() {
			public void run() {
				loginDelegate.ficsHandleLoginException(ex);
			}
		});
	}
	
	private void postHandleAbuse() {
		mHandler.post(new Runnable() {
			public void run() {
				loginDelegate.ficsHandleAbuse();
			}
		});
	}

	private void postHandleGuestUsername() {
		mHandler.post(new Runnable() {
			public void run() {
				loginDelegate.ficsHandleGuestUsername();
			}
		});
	}

	private void postHandleInvalidPassword() {
		mHandler.post(new Runnable() {
			public void run() {
				loginDelegate.ficsHandleInvalidPassword();
			}
		});
	}

	private void postHandleLoginSuccess() {
		mHandler.post(new Runnable() {
			public void run() {
				loginDelegate.ficsHandleLoginSuccess();
			}
		});
	}

	private void postHandleDoubleLogin() {
		mHandler.post(new Runnable() {
			public void run() {
				loginDelegate.ficsHandleDoubleLogin();
			}
		});
	}

	private void postHandleException(final NSException ex) {
		mHandler.post(new Runnable() {
			public void run() {
				loginDelegate.ficsHandleException(ex);
			}
		});
	}

	private void postHandleDismiss() {
		mHandler.post(new Runnable() {
			public void run() {
				loginDelegate.ficsHandleDismiss();
			}
		});
	}

	private void postHandleFinger() {
		// Main-delegate posts are skipped when delegate is null at posting time; the Runnable
		// reads the field again when it runs.
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleFinger();
			}
		});
	}

	private void postHandleMessageReceived() {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleMessageReceived();
			}
		});
	}

	private void postHandleFriendsUpdated() {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleFriendsUpdated();
			}
		});
	}

	private void postHandleCensorUpdated() {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleCensorUpdated();
			}
		});
	}

	private void postHandleClearAds() {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleClearAds();
			}
		});
	}

	private void postHandleCreateAd(final FICSAd ad) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleCreateAd(ad);
			}
		});
	}

	private void postHandleRemoveAd(final int nr) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleRemoveAd(nr);
			}
		});
	}

	private void postHandleGamesUpdated(final NSMutableArray<FICSGame> games) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleGamesUpdated(games);
			}
		});
	}

	private void postHandleCreateGame(final FICSGame game) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleCreateGame(game);
			}
		});
	}

	private void postHandleRemoveGame(final int number) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleRemoveGame(number);
			}
		});
	}

	private void postHandleSeekResponse(final String string) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleSeekResponse(string);
			}
		});
	}

	private void postHandlePlayersUpdated() {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandlePlayersUpdated();
			}
		});
	}

	private void postHandlePlayerArrived(final String playerArrived) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandlePlayerArrived(playerArrived);
			}
		});
	}

	private void postHandlePlayerLeft(final String playerLeft) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandlePlayerLeft(playerLeft);
			}
		});
	}

	private void postHandleOpponentNotLoggedIn() {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleOpponentNotLoggedIn();
			}
		});
	}

	private void postHandleGameStart(final String fen) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleGameStart(fen);
			}
		});
	}

	private void postHandleOffer(final FICSOffer offer) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleOffer(offer);
			}
		});
	}

	private void postHandleObserveStart() {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleObserveStart();
			}
		});
	}

	private void postHandleAlert(final String string) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleAlert(string);
			}
		});
	}

	private void postHandleMessage_from(final String message, final String from) {
		if (delegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				delegate.ficsHandleMessage_from(message, from);
			}
		});
	}
	
	// observe interface

	private void postHandleObserveTitle(final String titleGame) {
		// Observe callbacks depend on observeDelegate being set when the event is posted.
		if (observeDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				observeDelegate.ficsHandleObserveTitle(titleGame);
			}
		});
	}

	private void postHandleObserveFen(final String fen) {
		if (observeDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				observeDelegate.ficsHandleObserveFen(fen);
			}
		});
	}

	private void postHandleObserveMove(final String move) {
		if (observeDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				observeDelegate.ficsHandleObserveMove(move);
			}
		});
	}

	private void postHandleObserveTime() {
		if (observeDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				observeDelegate.ficsHandleObserveTime();
			}
		});
	}

	private void postHandleObserveTakeback() {
		if (observeDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				observeDelegate.ficsHandleObserveTakeback();
			}
		});
	}

	private void postHandleObserveDone(final String status) {
		if (observeDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				observeDelegate.ficsHandleObserveDone(status);
			}
		});
	}

	// play interface
	
	private void postHandlePlayTitle(final String titleGame) {
		// Play callbacks depend on playDelegate being set when the event is posted.
		if (playDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				playDelegate.ficsHandlePlayTitle(titleGame);
			}
		});
	}

	private void postHandlePlayTime() {
		if (playDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				playDelegate.ficsHandlePlayTime();
			}
		});
	}

	private void postHandlePlayTakeback() {
		if (playDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				playDelegate.ficsHandlePlayTakeback();
			}
		});
	}

	private void postHandlePlayMove(final String move) {
		if (playDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				playDelegate.ficsHandlePlayMove(move);
			}
		});
	}

	private void postHandlePlayEnd(final String status) {
		if (playDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				playDelegate.ficsHandlePlayEnd(status);
			}
		});
	}

	private void postHandlePlayMessage(final String message) {
		if (playDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				playDelegate.ficsHandlePlayMessage(message);
			}
		});
	}

	private void postHandlePlayOffer(final FICSOffer offer) {
		if (playDelegate == null) return;
		mHandler.post(new Runnable() {
			public void run() {
				playDelegate.ficsHandlePlayOffer(offer);
			}
		});
	}
	
	public void run() {
		// The whole session, from connecting to closing, runs on this thread. As with any Thread,
		// start() can be called only once, so each connection needs a new FICS.
		loop();
	}

}
