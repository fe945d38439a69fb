package eu.ixnoria.tjesgameschess.fics;

/**
 * One seek entry. str and name start empty rather than null, so they can be concatenated safely.
 */
public class FICSAd
{
	public String str;
	public int    nr;
	public String name;  // the name of the opponent
	public boolean rated;

	public int    typ;

	public int    tim0;  // game-time in minutes
	public int    tim1;  // increment per move in seconds

	public int    rating;// rating of the opponent
	public int    rating0;
	public int    rating1;

	public boolean fixedColor;
	public int     color;

	public boolean valid;

	public boolean computer;

	public FICSAd()
	{
		str  = "";
		name = "";
	}
}
