package eu.ixnoria.tjesgames;

/**
 * The colours of one skin, as ARGB ints.
 */
public class Skin
{
	public int backgroundColor;
	public int textColor;
	public int lightSquareColor;
	public int darkSquareColor;
	public int borderColor;
	public int darkAccentColor;
	public int lightAccentColor;
}
