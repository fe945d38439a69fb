/*
 * Maps a font index to the display name of a set of chess piece images and to the Android drawable
 * resource ID of one piece in one colour. The names array holds two entries per font, a short
 * resource prefix followed by a display name, so font i owns entries 2i and 2i+1. The same index i
 * selects row i of the drawable table in imageWithFont, whose rows follow the same order as the
 * pairs: 24 pairs and 24 rows, from "zur" to "4bl". numberOfFonts gives the valid range for both
 * lookups, and neither lookup checks its index, so callers must stay inside 0..numberOfFonts()-1.
 * Nothing here holds state beyond the static names array.
 */
package eu.ixnoria.tjesgames;

import eu.ixnoria.tjesgameschess.R;

/**
 * The Class PiecesFonts.
 */
public class PiecesFonts {
	/**
	 * Number of fonts ( = names.length/2 ).
	 *
	 * @return the int
	 */
	public static int numberOfFonts() {
		// The count is computed from the names array on every call, and integer division turns its
		// 48 entries into 24 fonts. An odd trailing entry would be dropped by the division. The
		// result is the bound callers should use for both fontName and the font argument of
		// imageWithFont. It is only right while the pieces table in imageWithFont has one row for
		// each pair, in the same order. Adding a font therefore means adding a prefix and name
		// pair here and a matching row there at the same position.
		return PiecesFonts.names.length / 2;
	} // numberOfFonts

	/** Font names: pairs of resource prefix and display name. */
	public static String names[] = { "zur", "Z" +
			String.format("%c", 0x00fc) + "rich", "lin", "Linares", "has", "Hastings", "adv", "Adventurer",
			"alf", "Alpha", "ber", "Berlin", "cas", "Cases", "chq", "Cheq", "che", "Chess-7", "con", "Condal",
			"har", "Harlequin", "kil", "Kilfiger", "lei", "Leipzig", "luc", "Lucena", "mag", "Magnetic",
			"mar", "Marroquin", "may", "Maya", "med", "Mediaeval", "mot", "Motif", "pir", "Pirat",
			"1bl", "Blind Training 1", "2bl", "Blind Training 2", "3bl", "Blind Training 3",
			"4bl", "Blind" };

	/**
	 * Returns the name of the font with the given index.
	 *
	 * @param i the index
	 * @return the font name
	 */
	public static String fontName(final int i) {
		// Only the odd positions, the display names, are read here, and the prefix at i * 2 is
		// skipped. Example: i = 1 reads names[3], "Linares", and i = 23 reads names[47], "Blind".
		// A negative i, or one at or above numberOfFonts(), falls outside the array and throws
		// ArrayIndexOutOfBoundsException rather than returning a default.
		return PiecesFonts.names[i * 2 + 1];
	} // fontName

	/**
	 * Returns the drawable for the piece with index 'pi' [0..5] in the colour with index 'c'
	 * of the font with index 'font'.
	 * <br>
	 * The pieces are ordered King, Queen, Rook, Bishop, Knight, Pawn.
	 * <br>
	 * The colour index 0 is the first colour and 1 the second colour.
	 * <br>
	 * The parameter 'font' must be in the range 0..(numberOfFonts()-1).
	 *
	 * @param font the fontIndex
	 * @param c the colourIndex (0:first colour, 1:second colour)
	 * @param pi the pieceIndex
	 * @return the image with the given font
	 */
	public static int imageWithFont(final int font, final int c, final int pi) {
		// The table is rebuilt on every call and is indexed as [font][colour][piece]. Its 24 outer
		// rows must stay in the same order as the prefix and name pairs in names, and each row is
		// labelled with its prefix in a comment. In every row, the first inner array (colour index
		// 0) uses the drawables whose names carry "w" before the piece letter. The second inner
		// array (colour index 1) uses those carrying "b". Within each colour the six entries run
		// k, q, r, b, n, p, matching the King, Queen, Rook, Bishop, Knight, Pawn order given for
		// pi. The values are the int IDs that the Android build generates for the drawable
		// resources, so a row whose image files are missing would fail at compile time, not at run
		// time.
		final int[][][] pieces = {
			/* zur */
			{{R.drawable.piece_zur512wk, R.drawable.piece_zur512wq, R.drawable.piece_zur512wr, R.drawable.piece_zur512wb,
				R.drawable.piece_zur512wn, R.drawable.piece_zur512wp}, {R.drawable.piece_zur512bk, R.drawable.piece_zur512bq,
					R.drawable.piece_zur512br, R.drawable.piece_zur512bb, R.drawable.piece_zur512bn, R.drawable.piece_zur512bp} },
			/* lin */
			{{R.drawable.piece_lin512wk, R.drawable.piece_lin512wq, R.drawable.piece_lin512wr, R.drawable.piece_lin512wb,
				R.drawable.piece_lin512wn, R.drawable.piece_lin512wp}, {R.drawable.piece_lin512bk, R.drawable.piece_lin512bq,
					R.drawable.piece_lin512br, R.drawable.piece_lin512bb, R.drawable.piece_lin512bn, R.drawable.piece_lin512bp} },
			/* has */
			{{R.drawable.piece_has512wk, R.drawable.piece_has512wq, R.drawable.piece_has512wr, R.drawable.piece_has512wb,
				R.drawable.piece_has512wn, R.drawable.piece_has512wp}, {R.drawable.piece_has512bk, R.drawable.piece_has512bq,
					R.drawable.piece_has512br, R.drawable.piece_has512bb, R.drawable.piece_has512bn, R.drawable.piece_has512bp} },
			/* adv */
			{{R.drawable.piece_adv512wk, R.drawable.piece_adv512wq, R.drawable.piece_adv512wr, R.drawable.piece_adv512wb,
				R.drawable.piece_adv512wn, R.drawable.piece_adv512wp}, {R.drawable.piece_adv512bk, R.drawable.piece_adv512bq,
					R.drawable.piece_adv512br, R.drawable.piece_adv512bb, R.drawable.piece_adv512bn, R.drawable.piece_adv512bp} },
			/* alf */
			{{R.drawable.piece_alf512wk, R.drawable.piece_alf512wq, R.drawable.piece_alf512wr, R.drawable.piece_alf512wb,
				R.drawable.piece_alf512wn, R.drawable.piece_alf512wp}, {R.drawable.piece_alf512bk, R.drawable.piece_alf512bq,
					R.drawable.piece_alf512br, R.drawable.piece_alf512bb, R.drawable.piece_alf512bn, R.drawable.piece_alf512bp} },
			/* ber */
			{{R.drawable.piece_ber512wk, R.drawable.piece_ber512wq, R.drawable.piece_ber512wr, R.drawable.piece_ber512wb,
				R.drawable.piece_ber512wn, R.drawable.piece_ber512wp}, {R.drawable.piece_ber512bk, R.drawable.piece_ber512bq,
					R.drawable.piece_ber512br, R.drawable.piece_ber512bb, R.drawable.piece_ber512bn, R.drawable.piece_ber512bp} },
			/* cas */
			{{R.drawable.piece_cas512wk, R.drawable.piece_cas512wq, R.drawable.piece_cas512wr, R.drawable.piece_cas512wb,
				R.drawable.piece_cas512wn, R.drawable.piece_cas512wp}, {R.drawable.piece_cas512bk, R.drawable.piece_cas512bq,
					R.drawable.piece_cas512br, R.drawable.piece_cas512bb, R.drawable.piece_cas512bn, R.drawable.piece_cas512bp} },
			/* chq */
			{{R.drawable.piece_chq512wk, R.drawable.piece_chq512wq, R.drawable.piece_chq512wr, R.drawable.piece_chq512wb,
				R.drawable.piece_chq512wn, R.drawable.piece_chq512wp}, {R.drawable.piece_chq512bk, R.drawable.piece_chq512bq,
					R.drawable.piece_chq512br, R.drawable.piece_chq512bb, R.drawable.piece_chq512bn, R.drawable.piece_chq512bp} },
			/* che */
			{{R.drawable.piece_che512wk, R.drawable.piece_che512wq, R.drawable.piece_che512wr, R.drawable.piece_che512wb,
				R.drawable.piece_che512wn, R.drawable.piece_che512wp}, {R.drawable.piece_che512bk, R.drawable.piece_che512bq,
					R.drawable.piece_che512br, R.drawable.piece_che512bb, R.drawable.piece_che512bn, R.drawable.piece_che512bp} },
			/* con */
			{{R.drawable.piece_con512wk, R.drawable.piece_con512wq, R.drawable.piece_con512wr, R.drawable.piece_con512wb,
				R.drawable.piece_con512wn, R.drawable.piece_con512wp}, {R.drawable.piece_con512bk, R.drawable.piece_con512bq,
					R.drawable.piece_con512br, R.drawable.piece_con512bb, R.drawable.piece_con512bn, R.drawable.piece_con512bp} },
			/* har */
			{{R.drawable.piece_har512wk, R.drawable.piece_har512wq, R.drawable.piece_har512wr, R.drawable.piece_har512wb,
				R.drawable.piece_har512wn, R.drawable.piece_har512wp}, {R.drawable.piece_har512bk, R.drawable.piece_har512bq,
					R.drawable.piece_har512br, R.drawable.piece_har512bb, R.drawable.piece_har512bn, R.drawable.piece_har512bp} },
			/* kil */
			{{R.drawable.piece_kil512wk, R.drawable.piece_kil512wq, R.drawable.piece_kil512wr, R.drawable.piece_kil512wb,
				R.drawable.piece_kil512wn, R.drawable.piece_kil512wp}, {R.drawable.piece_kil512bk, R.drawable.piece_kil512bq,
					R.drawable.piece_kil512br, R.drawable.piece_kil512bb, R.drawable.piece_kil512bn, R.drawable.piece_kil512bp} },
			/* lei */
			{{R.drawable.piece_lei512wk, R.drawable.piece_lei512wq, R.drawable.piece_lei512wr, R.drawable.piece_lei512wb,
				R.drawable.piece_lei512wn, R.drawable.piece_lei512wp}, {R.drawable.piece_lei512bk, R.drawable.piece_lei512bq,
					R.drawable.piece_lei512br, R.drawable.piece_lei512bb, R.drawable.piece_lei512bn, R.drawable.piece_lei512bp} },
			/* luc */
			{{R.drawable.piece_luc512wk, R.drawable.piece_luc512wq, R.drawable.piece_luc512wr, R.drawable.piece_luc512wb,
				R.drawable.piece_luc512wn, R.drawable.piece_luc512wp}, {R.drawable.piece_luc512bk, R.drawable.piece_luc512bq,
					R.drawable.piece_luc512br, R.drawable.piece_luc512bb, R.drawable.piece_luc512bn, R.drawable.piece_luc512bp} },
			/* mag */
			{{R.drawable.piece_mag512wk, R.drawable.piece_mag512wq, R.drawable.piece_mag512wr, R.drawable.piece_mag512wb,
				R.drawable.piece_mag512wn, R.drawable.piece_mag512wp}, {R.drawable.piece_mag512bk, R.drawable.piece_mag512bq,
					R.drawable.piece_mag512br, R.drawable.piece_mag512bb, R.drawable.piece_mag512bn, R.drawable.piece_mag512bp} },
			/* mar */
			{{R.drawable.piece_mar512wk, R.drawable.piece_mar512wq, R.drawable.piece_mar512wr, R.drawable.piece_mar512wb,
				R.drawable.piece_mar512wn, R.drawable.piece_mar512wp}, {R.drawable.piece_mar512bk, R.drawable.piece_mar512bq,
					R.drawable.piece_mar512br, R.drawable.piece_mar512bb, R.drawable.piece_mar512bn, R.drawable.piece_mar512bp} },
			/* may */
			{{R.drawable.piece_may512wk, R.drawable.piece_may512wq, R.drawable.piece_may512wr, R.drawable.piece_may512wb,
				R.drawable.piece_may512wn, R.drawable.piece_may512wp}, {R.drawable.piece_may512bk, R.drawable.piece_may512bq,
					R.drawable.piece_may512br, R.drawable.piece_may512bb, R.drawable.piece_may512bn, R.drawable.piece_may512bp} },
			/* med */
			{{R.drawable.piece_med512wk, R.drawable.piece_med512wq, R.drawable.piece_med512wr, R.drawable.piece_med512wb,
				R.drawable.piece_med512wn, R.drawable.piece_med512wp}, {R.drawable.piece_med512bk, R.drawable.piece_med512bq,
					R.drawable.piece_med512br, R.drawable.piece_med512bb, R.drawable.piece_med512bn, R.drawable.piece_med512bp} },
			/* mot */
			{{R.drawable.piece_mot512wk, R.drawable.piece_mot512wq, R.drawable.piece_mot512wr, R.drawable.piece_mot512wb,
				R.drawable.piece_mot512wn, R.drawable.piece_mot512wp}, {R.drawable.piece_mot512bk, R.drawable.piece_mot512bq,
					R.drawable.piece_mot512br, R.drawable.piece_mot512bb, R.drawable.piece_mot512bn, R.drawable.piece_mot512bp} },
			/* pir */
			{{R.drawable.piece_pir512wk, R.drawable.piece_pir512wq, R.drawable.piece_pir512wr, R.drawable.piece_pir512wb,
				R.drawable.piece_pir512wn, R.drawable.piece_pir512wp}, {R.drawable.piece_pir512bk, R.drawable.piece_pir512bq,
					R.drawable.piece_pir512br, R.drawable.piece_pir512bb, R.drawable.piece_pir512bn, R.drawable.piece_pir512bp} },
			/* 1bl */
			{{R.drawable.piece_1bl512wk, R.drawable.piece_1bl512wq, R.drawable.piece_1bl512wr, R.drawable.piece_1bl512wb,
				R.drawable.piece_1bl512wn, R.drawable.piece_1bl512wp}, {R.drawable.piece_1bl512bk, R.drawable.piece_1bl512bq,
					R.drawable.piece_1bl512br, R.drawable.piece_1bl512bb, R.drawable.piece_1bl512bn, R.drawable.piece_1bl512bp} },
			/* 2bl */
			{{R.drawable.piece_2bl512wk, R.drawable.piece_2bl512wq, R.drawable.piece_2bl512wr, R.drawable.piece_2bl512wb,
				R.drawable.piece_2bl512wn, R.drawable.piece_2bl512wp}, {R.drawable.piece_2bl512bk, R.drawable.piece_2bl512bq,
					R.drawable.piece_2bl512br, R.drawable.piece_2bl512bb, R.drawable.piece_2bl512bn, R.drawable.piece_2bl512bp} },
			/* 3bl */
			{{R.drawable.piece_3bl512wk, R.drawable.piece_3bl512wq, R.drawable.piece_3bl512wr, R.drawable.piece_3bl512wb,
				R.drawable.piece_3bl512wn, R.drawable.piece_3bl512wp}, {R.drawable.piece_3bl512bk, R.drawable.piece_3bl512bq,
					R.drawable.piece_3bl512br, R.drawable.piece_3bl512bb, R.drawable.piece_3bl512bn, R.drawable.piece_3bl512bp} },
			/* 4bl */
			{{R.drawable.piece_4bl512wk, R.drawable.piece_4bl512wq, R.drawable.piece_4bl512wr, R.drawable.piece_4bl512wb,
				R.drawable.piece_4bl512wn, R.drawable.piece_4bl512wp}, {R.drawable.piece_4bl512bk, R.drawable.piece_4bl512bq,
					R.drawable.piece_4bl512br, R.drawable.piece_4bl512bb, R.drawable.piece_4bl512bn, R.drawable.piece_4bl512bp} } };
		// The three indices are applied without any range check. A font outside 0..23, a colour
		// other than 0 or 1, or a piece outside 0..5 throws ArrayIndexOutOfBoundsException.
		// Example: font 2, c 1, pi 4 selects the "has" row, then its second colour array, then the
		// fifth entry, giving R.drawable.piece_has512bn. The caller receives a resource ID to be
		// resolved through Android resources, not a loaded image.
		return pieces[font][c][pi];
	} // imageWithFont
} // PiecesFonts
