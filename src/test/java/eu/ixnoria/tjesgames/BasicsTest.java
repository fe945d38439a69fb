/*
 * Checks app resources and settings under Robolectric: piece images per font, colour and piece,
 * the derived skin colours, the Pro unlock read from preferences, and the clock model's entries.
 */
package eu.ixnoria.tjesgames;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void piecesFontGivesTheDrawableOfItsFontColourAndPiece() {
		for (int font = 0; font < PiecesFonts.numberOfFonts(); font++)
			for (int c = 0; c < 2; c++)
				for (int pi = 0; pi < 6; pi++) {
					int id = PiecesFonts.imageWithFont(font, c, pi);
					// names holds two entries per font, and the even one names the resource.
					// Colour 0 is w and colour 1 is b; piece indexes 0 to 5 are k, q, r, b, n, p.
					assertEquals("piece_" + PiecesFonts.names[2 * font] + "512" + "wb".charAt(c) + "kqrbnp".charAt(pi),
							context.getResources().getResourceEntryName(id));
					assertNotNull(context.getDrawable(id));
				}
		assertEquals("Hastings", PiecesFonts.fontName(2));
	}

	@Test
	public void skinColoursAreDerivedFromTheBaseColours() {
		assertEquals(Color.rgb(0xe9, 0xd1, 0xa3), Skins.lightColor());
		assertEquals(Color.rgb(0xaa, 0x7f, 0x4e), Skins.darkColor());
		assertEquals(Color.rgb(0x6f, 0x6f, 0x6f), Skins.borderColor());
		assertEquals(Color.rgb(0xbe, 0xc1, 0xfb), Skins.lightAccentColor());
	}

	@Test
	public void proIsLockedUntilAnUnlockIsStored() {
		// isUnlocked reports what the last setIsUnlocked call read. A stored "unlocked" string
		// only counts after setIsUnlocked is called again.
		Pro.setIsUnlocked(context);
		assertFalse(Pro.isUnlocked());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unlocked", "x").commit();
		Pro.setIsUnlocked(context);
		assertTrue(Pro.isUnlocked());
	}

	@Test
	public void clockModelNamesAndDescribesTheFiveClockTypes() {
		ClockModel model = new ClockModel(context);
		assertEquals(5, model.count());
		assertEquals("Fischer", model.name(1));
		assertEquals(context.getString(eu.ixnoria.tjesgameschess.R.string.kLoc_clock_text_Hour_Glass), model.text(4));
	}
}
