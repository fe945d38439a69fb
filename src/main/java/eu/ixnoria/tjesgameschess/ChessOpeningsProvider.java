package eu.ixnoria.tjesgameschess;

import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSSortDescriptor;
import eu.ixnoria.tjesgames.OpeningsMove;

/** 
 * Container of {@link OpeningsMove}s
 * Moves are filtered in the current position of our board
 */
public class ChessOpeningsProvider {
	
	public NSMutableArray<OpeningsMove> moves = new NSMutableArray<OpeningsMove>();
	public int total = 0; // sum of the book counts of all moves for this position
	
	private NSSortDescriptor sortDescriptor;
	
	// public methods
	public ChessOpeningsProvider() {
		sortDescriptor = NSSortDescriptor.sortDescriptorWithKey_ascending("num", false);
	}
	
	/**
	 * Update content
	 */
	public void update() {
		clear();
		total = 0;
		// Moves from index first up to but not including last make up the move list of the current
		// position. Only moves with a nonzero book count are kept, and their counts are summed
		// into total.
		int first = JNI.firstMove();
		int last = JNI.lastMove();
		for (int i = first; i < last; i++) {
			long m = JNI.movelist(i);
			int num = JNI.readBookHash(m);
			if (num != 0) {
				String s = JNI.movestr(m);
				OpeningsMove move = new OpeningsMove();
				move.m = m;
				move.s = s;
				move.num = num;
				moves.addObject(move);
				total += num;
			}
		}
		// The descriptor sorts on num in descending order, so the most played book move comes
		// first.
		moves.sortUsingDescriptor(sortDescriptor);
	}
	
	public int count() {
		return moves.count();
	}
	
	/** Removes all cached {@link OpeningsMove}s */
	public void clear() {
		moves.clear();
	}
	
}
