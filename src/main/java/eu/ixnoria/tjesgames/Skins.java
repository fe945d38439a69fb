/*
 * Holds the colour scheme as a lazily created shared instance with a list of Skin entries. The
 * constructor adds exactly one entry, and skinIndex selects entry 0. Each static accessor fetches
 * the current Skin through ourSkin and returns one of its colours.
 */
package eu.ixnoria.tjesgames;

import android.graphics.Color;

import eu.ixnoria.lib.foundation.NSMutableArray;
import eu.ixnoria.lib.uikit.UIColor;

public class Skins
{
	private static Skins _sharedInstance = null;

	public int skinIndex;

	private NSMutableArray<Skin> skins;

	public Skins()
	{
		skinIndex = 0;
		skins = new NSMutableArray<Skin>();

		Skin skin = new Skin();
		skin.backgroundColor	= Color.rgb(0xdd, 0xdd, 0xdd);
		skin.textColor			= Color.rgb(0x00, 0x00, 0x00);
		// The square colours are the base colours lightened by 0.20. The border is the background
		// darkened by 0.50, and the light accent mixes the dark accent with white at 0.50.
		skin.lightSquareColor = UIColor.lighter(Color.rgb(0xe3, 0xc5, 0x8c), 0.20f);
		skin.darkSquareColor  = UIColor.lighter(Color.rgb(0x95, 0x5f, 0x22), 0.20f);
		skin.borderColor		= UIColor.darker(skin.backgroundColor, 0.50f);
		skin.darkAccentColor	= Color.rgb(0x7c, 0x82, 0xf7);
		skin.lightAccentColor	= UIColor.scaleFromColor_toColor_factor
		(
			skin.darkAccentColor,
			Color.WHITE,
			0.50f
		);
		skins.addObject(skin);
	}

	public static Skins sharedInstance()
	{
		// The first call creates the instance, and later calls return that same one.
		if (_sharedInstance == null)
			_sharedInstance = new Skins();
		return _sharedInstance;
	}

	public static int backColor()
	{
		Skin skin = ourSkin();
		return skin.backgroundColor;
	}

	public static int textColor()
	{
		Skin skin = ourSkin();
		return skin.textColor;
	}

	public static int lightColor()
	{
		Skin skin = ourSkin();
		return skin.lightSquareColor;
	}

	public static int darkColor()
	{
		Skin skin = ourSkin();
		return skin.darkSquareColor;
	}

	public static int borderColor()
	{
		Skin skin = ourSkin();
		return skin.borderColor;
	}

	public static int darkAccentColor()
	{
		Skin skin = ourSkin();
		return skin.darkAccentColor;
	}

	public static int lightAccentColor()
	{
		Skin skin = ourSkin();
		return skin.lightAccentColor;
	}

	private static Skin ourSkin()
	{
		Skins skins = sharedInstance();
		// skinIndex must stay within the list, which holds one skin here, so 0 is the only valid
		// index.
		return skins.skins.objectAtIndex(skins.skinIndex);
	}
}
