/*
 * Drives the whole MIDlet inside the emulator through the Emulator helper, which taps keys, waits
 * for screen states and reads or sets game fields by name. The tests check the logo, loading,
 * menu, help and exit paths, as well as the progress record the game saves. Pixel colours are read
 * from the emulated screen, and the saved record is compared as text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, menu, help, exit, saved progress and the continue question, run through the
 * MIDlet in the emulator.
 */
public class StartupTest
{
	/**
	 * RGB colours without alpha, matched against the masked values that pixel returns.
	 */
	private static final int LOGO = 0x1e3ca0, DIGITS = 0xffffff;

	/**
	 * Returns 0 until the emulator has a screen image, so a waitFor polling it can simply fail and
	 * retry. The alpha byte is masked off so the result can be compared with the 24-bit constants.
	 */
	private static int pixel(Emulator emulator, int x, int y)
	{
		BufferedImage screen = emulator.screen();
		return screen == null ? 0 : screen.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void startShowsTheLogoThenLoadsThenOpensTheMenuWithTheHighScore() throws Exception
	{
		// The start time is taken before the emulator is created, so the check below proves at
		// least 2000 ms pass before the menu appears.
		long start = System.currentTimeMillis();
		Emulator emulator = new Emulator();
		emulator.waitFor("logo", () -> pixel(emulator, 88, 110) == LOGO);
		// Game state 0 is the state in which the logo is shown.
		assertEquals(0, emulator.num("gameState"));
		emulator.tap('5');

		emulator.waitForMenu();
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals("every loading step ran", 6, emulator.num("loadStep"));
		// Two frames are stepped so the menu, high score included, is painted before its pixels
		// are read.
		emulator.frames(2);
		// the six digits of the high score, drawn from the numbers strip at the bottom
		assertEquals(DIGITS, pixel(emulator, 88 - 24 + 2, 220 - 12 + 2));
		// Both probes sit 2 pixels inside the ends of a 48-pixel span centred on x 88: 88-24+2
		// gives 66 and 88+24-2 gives 110.
		assertEquals(DIGITS, pixel(emulator, 88 + 24 - 2, 220 - 12 + 2));
		// With no saved score, all six digits are zero.
		assertArrayEquals(new int[6], (int[]) emulator.value("scoreDigits"));
	}

	@Test
	public void upAndDownMoveTheHighlightWithinTheThreeItems()
	{
		Emulator emulator = Emulator.atMenu();
		// Three presses of DOWN end at index 2, so the highlight stops at the last item instead of
		// wrapping.
		for (int i = 0; i < 3; i++) emulator.tap(Emulator.DOWN);
		assertEquals(2, emulator.num("menuIndex"));
		emulator.tap(Emulator.UP);
		assertEquals(1, emulator.num("menuIndex"));
		// Two presses of UP from index 1 leave it at 0, the first item.
		emulator.tap(Emulator.UP);
		emulator.tap(Emulator.UP);
		assertEquals(0, emulator.num("menuIndex"));
	}

	@Test
	public void helpPagesItsTextThenReturnsToTheMenu()
	{
		Emulator emulator = Emulator.atMenu();
		emulator.tap(Emulator.DOWN);
		emulator.tap(Emulator.FIRE);
		// The second menu item opens help in state 5, and the menu's own state is 2.
		assertEquals(5, emulator.num("gameState"));
		assertTrue("a second page follows", emulator.num("textPos") > 0);
		emulator.tap(Emulator.FIRE);
		assertEquals(5, emulator.num("gameState"));
		assertEquals("the text is shown to its end", -1, emulator.num("textPos"));
		emulator.tap(Emulator.FIRE);
		assertEquals(2, emulator.num("gameState"));
	}

	@Test
	public void exitSavesProgressAndEndsTheMidlet() throws Exception
	{
		Emulator emulator = Emulator.atMenu();
		// This level should reach the saved record as its middle field.
		emulator.set("savedLevel", 5);
		emulator.tap(Emulator.DOWN);
		emulator.tap(Emulator.DOWN);
		emulator.tap(Emulator.FIRE);
		assertFalse(emulator.flag("running"));
		assertNotSame(emulator.midlet, MIDletBridge.getCurrentMIDlet());
		// The record lists world, level and score, each followed by a space.
		assertEquals("1 5 0 ", emulator.saved());
	}

	@Test
	public void closingTheMidletDuringTheLogoStopsTheGame() throws Exception
	{
		Emulator emulator = new Emulator();
		// Destroying the MIDlet while the logo is still up must clear the running flag.
		MIDletBridge.getMIDletAccess(emulator.midlet).destroyApp(true);
		assertFalse(emulator.flag("running"));
	}

	@Test
	public void progressIsWrittenWithDefaultsWhenEmptyAndReadAtStart() throws Exception
	{
		Emulator emulator = Emulator.atMenu();
		assertEquals("1 0 0 ", emulator.saved());

		emulator.store(2, 3, 4321, "Ace");
		emulator.restartToMenu();
		assertEquals(2, emulator.num("savedWorld"));
		assertEquals(3, emulator.num("savedLevel"));
		assertEquals("Ace", emulator.value("playerName"));
		// The score 4321 is split into six digits, most significant first, and padded with leading
		// zeros.
		assertArrayEquals(new int[] {0, 0, 4, 3, 2, 1}, (int[]) emulator.value("scoreDigits"));
	}

	@Test
	public void savedProgressAsksToContinueOrRestart()
	{
		Emulator emulator = Emulator.atMenu();
		// With saved world 2 and level 3, the left soft key continues from there.
		emulator.play(2, 3, Emulator.SOFT_LEFT);
		assertEquals(2, emulator.num("worldNumber"));
		assertEquals(3, emulator.num("levelNumber"));

		emulator.restartToMenu();
		// The right soft key restarts at world 1, level 0.
		emulator.play(2, 3, Emulator.SOFT_RIGHT);
		assertEquals(1, emulator.num("worldNumber"));
		assertEquals(0, emulator.num("levelNumber"));

		emulator.restartToMenu();
		// The test treats world 4, level 0 as a finished game, so even the continue key restarts
		// at world 1.
		emulator.play(4, 0, Emulator.SOFT_LEFT);
		assertEquals("a finished game starts over", 1, emulator.num("worldNumber"));
		assertEquals(0, emulator.num("levelNumber"));
	}
}
