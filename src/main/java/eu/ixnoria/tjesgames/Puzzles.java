/*
 * Puzzle set: positions come from puzzles/wac.epd, one hint line per position from a localized
 * text file, and progress from a string in shared preferences. That string, bitstring, has one
 * character per exercise, '1' for solved and ' ' otherwise. _current indexes the active exercise;
 * epd, title, hint and solved act on it, while next and hasNext move through the set.
 */
package eu.ixnoria.tjesgames;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.ixnoria.lib.foundation.NSArray;
import eu.ixnoria.lib.foundation.NSFileHandle;
import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.foundation.NSMutableString;
import eu.ixnoria.lib.foundation.NSRange;
import eu.ixnoria.lib.foundation.NSString;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.tjesgameschess.R;

public class Puzzles implements PuzzlesModel {
   	private byte ____PUZZLES_MODEL____;

	public EPDS _epds = new EPDS();
   	public int _nExercises;
   	public int _current;
   	public NSMutableArray<String> _hints;
   	public StringBuffer bitstring;
  
   	public Puzzles(Context context) {
   		_epds.read(context, "puzzles/wac.epd");
   		_nExercises = _epds.count();
   		if (!Pro.isUnlocked()) {
  			// E.g. 300 positions when locked give 10; a file with 7 gives 7.
  			_nExercises = Math.min(_nExercises, 10); 
   		}
   		
   		String string = NSFileHandle.readAsString(context, "puzzles/wac." + MNKit.getString(R.string.kLoc_lang) + ".txt");
   		String[] array = NSString.componentsSeparatedByString(string, "\n");
   		_hints = NSArray.arrayWithObjects(array).mutableCopy();
   		// Drops the last element of the split, the text after the final newline.
   		_hints.removeLastObject();
   		
   		// load runs after _nExercises is known, so padding covers every exercise.
   		load(context);
   	}
	public EPD epd() {
		return _epds.objectAtIndex(_current);
	}
	public String title() {
		// E.g. _current 0 with 10 exercises gives "1/10".
		return Integer.toString(_current + 1) + "/" + Integer.toString(_nExercises);
	}
	public String hint() {
		// The first 5 characters of each hint line are skipped; an index past the hint list gives
		// null.
		return (_current >= _hints.count()) ? null : NSString.substringFromIndex(_hints.objectAtIndex(_current), 5);
	}
	public void setCurrent(int current) {
		this._current = current;
	}
	public int current() {
		return _current;
	}
	public int count() {
		return _nExercises;
	}
	public boolean hasNext() {
		// The last index is _nExercises - 1, so next must only follow a true result.
		return _current < _nExercises - 1;
	}
	/**
	 * Clears only the first _nExercises marks; characters beyond them, kept from a longer saved
	 * string, stay unchanged.
	 */
	public void reset() {
		NSRange range = new NSRange();
		
		for (int i=0; i<_nExercises; i++) {
			range.location = i;
			range.length = 1;
			NSMutableString.replaceCharactersInRange_withString(bitstring, range, " ");
		}
	}
	public void solved() {
		NSRange range = new NSRange();
		range.location = _current;
		range.length = 1;
		NSMutableString.replaceCharactersInRange_withString(bitstring, range, "1");
	}
	public boolean isSolved(int num) {
		// num must be below the bitstring length, which load ensures for every index under
		// _nExercises.
		return NSString.characterAtIndex(bitstring, num) == '1';
	}
	public void next() {
		_current++;
	}
	/**
	 * Progress is stored only here; commit writes it synchronously.
	 */
	public void save(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("bitstring", bitstring.toString());
        editor.commit();
	}
	public void load(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Pads the saved string with spaces up to _nExercises, e.g. saved length 10 with 300
    	// exercises appends 290 spaces; a longer string is kept as is.
    	bitstring = new StringBuffer(prefs.getString("bitstring", ""));
    	int n = bitstring.length();
    	for (int i=n; i<_nExercises; i++) {
        	bitstring.append(" ");
    	}
	}
}
