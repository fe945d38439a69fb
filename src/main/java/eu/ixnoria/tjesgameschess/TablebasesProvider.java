/*
 * Gets endgame tablebase results for the board held in GameController and turns them into an
 * overall result plus one row per legal move. update first checks whether the position's piece
 * counts qualify. It then takes the reply text from a FEN-keyed cache or from an asynchronous HTTP
 * request, and hands it to processResult. processResult fills result, resultString and moves, then
 * calls the delegate. The delegate must be set before update, because the paths that finish all
 * call it.
 */
package eu.ixnoria.tjesgameschess;

import android.util.Log;

import eu.ixnoria.lib.foundation.NSCache;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSRange;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.RequestTask;
import eu.ixnoria.tjesgames.GameController;
import eu.ixnoria.tjesgames.Pro;
import eu.ixnoria.tjesgames.TablebasesProviderDelegate;

public class TablebasesProvider
{
	private static final String	kLoc_Draw			= "Remise";
	private static final String	kLoc_Black_wins		= "Zwart wint";
	private static final String	kLoc_White_wins		= "Wit wint";

	private String				_fenString;

	/**
	 * Move count from the side to move's view: positive wins, negative loses, zero draws, and
	 * TABLEBASE_NOT_FOUND when the position is unknown.
	 */
	public int					result;
	/**
	 * Holds either a reason set by isKnownPosition or the text from resultText.
	 */
	public String				resultString;

	private static final int	TABLEBASE_DRAW		= 0;
	private static final int	TABLEBASE_NOT_FOUND	= 9999;

	public NSMutableArray<TablebasesEntry>	moves	= null;
	/**
	 * Created lazily on first call to sharedInstance().
	 */
	private static TablebasesProvider sharedInstance	= null;
	
	private int	[]	p	= new int [4];
	
	public TablebasesProviderDelegate	delegate;

	/**
	 * Maps a FEN to the raw reply text; each entry is added with cost 1.
	 */
	private NSCache<String, String>	cache;

	private TablebasesProvider()
	{

		super();
		
		moves = new NSMutableArray<TablebasesEntry> ();
		
		cache = new NSCache<String, String> ();
	}

	public static TablebasesProvider sharedInstance()
	{

		if (sharedInstance == null)
		{
			sharedInstance = new TablebasesProvider();
		}
		return sharedInstance;
	}

	/**
	 * Counts each side's pieces over all 64 squares; p[side] assumes side is 0 or 1. On false,
	 * resultString holds the reason. The tests run in order: 5 pieces without Pro gives the
	 * 4-piece message, while 5+1 pieces with Pro gives the 5-against-1 message.
	 */
	public boolean isKnownPosition()
	{
		// Count the pieces per side
		int []	p	= new int [2];

		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 8; x++)
			{
				int	sq	= JNI.SQ(x, y);
				if ( !JNI.posdataSquareEmpty(GameController.p_posdata, sq) )
				{
					int	side	= JNI.posdataSquareSide(GameController.p_posdata, sq);
					p [side]++;
				}
			}
		}
		
		final int total	= p [0] + p [1];
		
		if ( !Pro.isUnlocked () && total > 4 )
		{
			resultString = MNKit.getString(R.string.kLoc_Tablebase_4_pieces);
		}
		else if ( total > 6 )
		{
			resultString = MNKit.getString(R.string.kLoc_Tablebase_6_pieces);
		}
		else if ( p [0] == 5 || p [1] == 5 )
		{
			resultString = MNKit.getString(R.string.kLoc_Tablebase_5_against_1);
		}
		else
		{
			return true;
		}
		return	false;
	}
	
	public void update()
	{
		// Clears first so rows from the previous position never stay visible.
		clear ();
		
		if ( !isKnownPosition() )
		{
			delegate.handleTablebasesProviderUpdated();
			return;
		}
		
		final String	fenString	= JNI.board2fen();
		
		final String	value	= cache.objectForKey(fenString);
		if (value != null)
		{
			// A cached reply is parsed at once, without a request.
			processResult(value);
			return;
		}
		
		// A new request is started only when the FEN differs from the last requested one. Calling
		// update again for the same uncached position while a request is pending sends nothing.
		if (fenString != _fenString)
		{
			_fenString = fenString;
			// Start request
			String urlString = "http://www.k4it.de/egtb/fetch.php?obid=dummy&reqid=pos14&hook=null&action=egtb&fen=" + _fenString;
			// Spaces between the FEN fields are encoded as %20 for the query string.
			urlString	= urlString.replace(" ", "%20");
			
			Log.v("Tjesgames", urlString);

			RequestTask	requestTask	= new RequestTask()
			{
				@Override
			    protected void onPostExecute(String result)
				{
			        super.onPostExecute(result);
			        // A reply for a position that was left meanwhile is not shown.
			        if (!fenString.equals(JNI.board2fen()))
			        {
			        	return;
			        }
			        // No reply (no connection): nothing to parse, the board shows "Not found".
			        if (result == null)
			        {
			        	TablebasesProvider.this.result = TABLEBASE_NOT_FOUND;
			        	resultString = resultText();
			        	delegate.handleTablebasesProviderUpdated();
			        	return;
			        }
			        // The reply is cached only after the position check, so a stale reply is
			        // neither stored nor shown.
			        TablebasesProvider.this.cache.setObject_forKey_cost(result, fenString, 1);
			        TablebasesProvider.this.processResult(result);
			    }
			};
			
			requestTask.execute(urlString);
		}
	}

	public int count() {
		return moves.count();
	}

	public String text(int row) {
		TablebasesEntry	entry	= moves.objectAtIndex ( row);
		return	textForValue (entry.steps);
	}

	public void clear() {
		moves.clear();
	}

	private String textForValue(int value)
	{
		// TABLEBASE_NOT_FOUND is tested first because it is positive. For example, 12 gives "Wins
		// in 12 moves" and -3 gives "Loses in 3 moves".
		return value == TABLEBASE_NOT_FOUND ? "Not found" : value > 0 ? String.format("Wins in %d moves", value) : value < 0 ? String.format("Loses in %d moves", -value) : "Remise";
	}

	private String resultText()
	{
		return textForValue(result);
	}

	/**
	 * Expects, after the "|value|" marker, a result line for the side to move and its moves up to
	 * "NEXTCOLOR\n", then the other side's result line and moves.
	 */
	private void processResult(String s)
	{
		NSRange			range;
		
		range = NSString.range(s);
		range = NSString.skip_range(s, "|value|", range);
		String nextColorStm = NSString.Till_range(s, "\n", range);
		range = NSString.skip_range(s, "\n", range);
		String moveListStm = NSString.Till_range(s, "NEXTCOLOR\n", range);
		range = NSString.skip_range(s, "NEXTCOLOR\n", range);
		String nextColorNstm = NSString.Till_range(s, "\n", range);
		range = NSString.skip_range(s, "\n", range);
		String moveListNstm = NSString.substringWithRange(s, range);

		
		
		// A nonzero JNI.side() selects the second block of the reply.
		String 	test = JNI.side() != 0 ? nextColorNstm : nextColorStm;
		int 	value;
		if (NSString.hasPrefix(test, "Win in "))
		{
			// "Win in " is 7 characters long, so "Win in 23" gives 23; "Lose in " is 8 long and
			// its number is negated.
			value = NSString.integerValue(NSString.substringFromIndex(test, 7));
		}
		else
		if (NSString.hasPrefix(test, "Lose in "))
		{
			value = - NSString.integerValue(NSString.substringFromIndex(test, 8));
		}
		else
		if (NSString.hasPrefix(test, "Not found"))
		{
			value = TABLEBASE_NOT_FOUND;
		}
		else
		// "Remise"
		{
			value = TABLEBASE_DRAW;
		}
		
		result = value;
		resultString = resultText();

		String	b	= JNI.side() != 0 ? moveListNstm : moveListStm;

		// The trailing newline is chopped so the split yields no empty last part.
		if (NSString.hasSuffix(b, "\n"))
		{
			b = NSString.chop(b, 1);
		}

		String	[]	parts	= NSString.componentsSeparatedByString(b, "\n");

		// With no moves the delegate is told of the result alone.
		if ("".equals(b))
		{
			delegate.handleTablebasesProviderUpdated();
			return;
		}

		for (int j=0; j<parts.length; j++)
		{
			// Each line: "<from>-<to>[-<promotion>]: <result>"
			String	sss	= parts [j];
			range = NSString.range(sss);
			String	fromString		= NSString.Till_range(sss, "-", range);
			range = NSString.skip_range(sss, "-", range);

			String	toString	= NSString.Till_range(sss, ": ", range);
			range = NSString.skip_range(sss, ": ", range);
			String	promotionString	= "";
			// A destination such as "60-3" carries a promotion index: "52-60-3: Win in 5" gives
			// from 52, to 60 and promotion 3.
			if (NSString.contains(toString, "-"))
			{
				NSRange	r	= NSString.range(toString);
				promotionString = NSString.Skip_range (toString, "-", r);
				toString = NSString.Till_range (toString, "-", r);
			}
			
			
			String	stepsString	= NSString.Till_range (sss, ": ", range);
			
			if (NSString.hasPrefix(stepsString, "Win in "))
			{
				value = NSString.integerValue(NSString.substringFromIndex(stepsString, 7));
			}
			else
			if (NSString.hasPrefix(stepsString, "Lose in "))
			{
				value = - NSString.integerValue(NSString.substringFromIndex(stepsString, 8));
			}
			else
			if (NSString.hasPrefix(stepsString, "Not found"))
			{
				value = TABLEBASE_NOT_FOUND;
			}
			else
			// "Remise"
			{
				value = TABLEBASE_DRAW;
			}

			int	fi	= NSString.intValue(fromString);
			int	ti	= NSString.intValue(toString);
			// Square indexes outside 0..63 are skipped. Inside that range x = i % 8 and y = i / 8,
			// so 52 gives x 4, y 6.
			if (fi < 0 || fi >= 64 || ti < 0 || ti >= 64)
			{
				continue;
			}
			byte	fx	= (byte) (fi % 8);
			byte	fy	= (byte) (fi / 8);
			byte	tx	= (byte) (ti % 8);
			byte	ty	= (byte) (ti / 8);

			int []	found	= new int [1];

			if (promotionString == "")
			{
				JNI.findMove2((byte) 0, (byte) 0, fx, fy, tx, ty, found);
			}
			else
			{
				int	pp	= NSString.intValue(promotionString);
				byte []	pcs	= { 0, 0, 16, 8, 4, 2, 0, 0, 16, 8, 4, 2 };
				// Promotion indexes outside the table are skipped; an index inside it selects the
				// piece code passed to findMove2.
				if (pp < 0 || pp >= pcs.length)
				{
					continue;
				}
				byte	pp2	= pcs [pp];
				JNI.findMove2((byte) 0, pp2, fx, fy, tx, ty, found);
			}
			// found[0] receives the move's index, which movelist turns into the move and movestr
			// into its text.
			int	move	= found [0];
			long	m	= JNI.movelist(move);
			String	ms	= JNI.movestr(m);

			TablebasesEntry	e	= new TablebasesEntry ();
			e.m = m;
			e.s = ms;
			e.steps = value;
			moves.addObject(e);
		}

		// The delegate is told only once, after every row has been added.
		delegate.handleTablebasesProviderUpdated();
	}

}
