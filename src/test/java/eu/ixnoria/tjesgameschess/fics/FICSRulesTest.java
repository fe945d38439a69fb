/*
 * Checks how FICSOffer splits a <pf> line into number, sender, kind constant and alert text.
 * Takeback texts agree in number with the half-move count, a draw maps to DRAW, and a kind with no
 * constant, such as pause, gives UNDEFINED.
 */
package eu.ixnoria.tjesgameschess.fics;

import static org.junit.Assert.*;

import org.junit.Test;

/** The offer lines (<pf>) as the challenge and in-game offer alerts read them. */
public class FICSRulesTest {
	@Test
	public void offerLinesGiveTheNumberTheSenderTheKindAndTheAlertText() {
		FICSOffer o = new FICSOffer("<pf> 12 w=Morphy t=match p=Morphy (1750) Tester (1520) unrated blitz 5 0");
		assertEquals(12, o.nr);
		assertEquals("Morphy", o.name);
		assertEquals(FICSOffer.MATCH, o.action);
		assertEquals("Morphy (1750) Tester (1520) unrated blitz 5 0", o.info);
		assertEquals("Kasparek would like to take back 2 half moves.", new FICSOffer("<pf> 3 w=Kasparek t=takeback p=2").info);
		assertEquals("Kasparek would like to take back 1 half move.", new FICSOffer("<pf> 3 w=Kasparek t=takeback p=1").info);
		assertEquals(FICSOffer.DRAW, new FICSOffer("<pf> 4 w=Kasparek t=draw p=#").action);
		assertEquals("Kasparek would like to adjourn the game.", new FICSOffer("<pf> 5 w=Kasparek t=adjourn p=#").info);
		assertEquals(FICSOffer.UNDEFINED, new FICSOffer("<pf> 6 w=Kasparek t=pause p=#").action);
	}
}
