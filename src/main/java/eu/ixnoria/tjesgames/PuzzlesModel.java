package eu.ixnoria.tjesgames;

import android.content.Context;

/** A numbered set of puzzles with a current one and a solved mark per puzzle. */
public interface PuzzlesModel {
	public EPD epd();
	public String title();
	public String hint();
	public void setCurrent(int current);
	public int count();
	public boolean hasNext();
	public void solved();
	public boolean isSolved(int num);
	public void save(Context context);
}
