/*
 * Drives the whole MIDlet through Emulator: each test starts on an empty record store, taps keys a
 * few frames at a time and waits on GameCanvas fields read by name, where gameState is 2 at the
 * menu, 4 in a level, 7 at the saved-progress question, 8 on the result screen, 9 after a score is
 * sent and 10 in the ending. Tests then check the canvas's fields, the player's fields and the
 * saved record. Helpers move the player onto the spikes of world 1 level 0 with score and lives
 * preset, so a lost life or game over comes within a few frames. Every wait fails after 20
 * seconds, and a renamed field fails these tests with a reflection error.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Playing the levels of the map files, story dialogs, pause, lives, score
 * submission, level and world changes and the ending, run through the MIDlet in the emulator.
 */
public class PlayTest
{
	/**
	 * The first entry of locStrings holds the text the open dialog shows; the expected strings
	 * below keep its trailing space.
	 */
	private static String dialogText(Emulator emulator)
	{
		return ((StringBuffer[]) emulator.value("locStrings"))[0].toString();
	}

	/**
	 * Reads a boolean field of any object, where Emulator.flag only reads the canvas.
	 */
	private static boolean flag(Object target, String name)
	{
		return (Boolean) Emulator.get(target, name);
	}

	/** Plays world 1 level 0 and loses the last life on its spikes with the score 1250. */
	private static Emulator gameOver()
	{
		Emulator emulator = Emulator.atMenu();
		emulator.play();
		closeStartLineAndWaitForBlinking(emulator);
		loseLifeOnSpikes(emulator, 1);
		// Also waits for textPos to turn negative, as Emulator.play does before answering the
		// question, so the next key reaches the result screen itself.
		emulator.waitFor("result screen", () -> emulator.num("gameState") == 8 && emulator.num("textPos") < 0);
		return emulator;
	}

	private static void closeStartLineAndWaitForBlinking(Emulator emulator)
	{
		emulator.tap(Emulator.FIRE);
		// stunTimer reaching 0 ends the start's protection; before that a hazard would not cost a
		// life.
		emulator.waitFor("the start's blinking", () -> emulator.player("stunTimer") == 0);
	}

	/**
	 * scoreDigits 0,0,1,2,5,0 reads as 1250; extraJump is cleared because an extra jump takes a
	 * hazard's hit instead of a life, and px 13 << 4 = 208 puts the player on the spikes.
	 */
	private static void loseLifeOnSpikes(Emulator emulator, int lives)
	{
		Object player = emulator.player();
		Emulator.set(player, "scoreDigits", new int[] {0, 0, 1, 2, 5, 0});
		Emulator.set(player, "lives", lives);
		Emulator.set(player, "extraJump", false);
		Emulator.set(player, "px", 13 << 4);
	}

	@Test
	public void theFirstLevelIsPlayedFromItsMap()
	{
		Emulator emulator = Emulator.atMenu();
		emulator.play();
		assertEquals("World 1, level 1 ", dialogText(emulator));
		int[] tiles = (int[]) emulator.value("tileMap");
		// The map is 32 tiles wide, index x + (y << 5), so these are column 8 row 8 and column 15
		// row 23.
		assertEquals("ceiling", 1, tiles[8 + (8 << 5)]);
		assertEquals("the spawner stays a tile", 4, tiles[15 + (23 << 5)]);
		assertEquals(15, Emulator.get(emulator.value("monsters"), "size"));
		assertEquals(3, emulator.num("coinCount"));

		int cameraX = emulator.num("cameraPixelX");
		// The run from the start passes the extra jump beside it before the story pickup opens its
		// dialog; SOFT_LEFT then closes that dialog.
		emulator.runRightUntil("the story pickup", () -> emulator.flag("dialogOpen"));
		assertTrue("the extra jump beside the start is taken", flag(emulator.player(), "extraJump"));
		emulator.tap(Emulator.SOFT_LEFT);
		emulator.press(Emulator.RIGHT);
		emulator.waitFor("the score tile", () -> emulator.player("px") >= 15 << 4);
		emulator.release(Emulator.RIGHT);
		// Reaching column 15 has given 75 points, the value of tile 23 in PlayerTest, and a
		// stunTimer above 20 is read as the shield's protection.
		assertArrayEquals("75 points", new int[] {0, 0, 0, 0, 7, 5}, (int[]) Emulator.get(emulator.player(), "scoreDigits"));
		assertTrue("the shield protects", emulator.player("stunTimer") > 20);
		assertEquals(3, emulator.player("lives"));
		assertTrue("the view follows", emulator.num("cameraPixelX") > cameraX);

		int floorY = emulator.player("py");
		// Holding UP must lift the player more than 32 pixels, two tiles, and he must land back on
		// the same py.
		emulator.press(Emulator.UP);
		emulator.waitFor("a jump", () -> emulator.player("py") < floorY - 32);
		emulator.release(Emulator.UP);
		emulator.waitFor("the landing", () -> emulator.player("py") == floorY);
	}

	@Test
	public void storyPickupsOpenTheirLinesWhichAskChainAndPage()
	{
		Emulator emulator = Emulator.atMenu();
		emulator.play();
		emulator.runRightUntil("the story pickup", () -> emulator.flag("dialogOpen"));
		assertEquals("Take every coin and the creature lets you out. Ready? ?", dialogText(emulator));
		assertTrue(emulator.flag("dialogQuestion"));
		// FIRE leaves a question open; SOFT_RIGHT answers and closes it, and gameState stays 4
		// rather than going to the menu.
		emulator.tap(Emulator.FIRE);
		assertTrue("fire does not answer a question", emulator.flag("dialogOpen"));
		emulator.tap(Emulator.SOFT_RIGHT);
		assertFalse(emulator.flag("dialogOpen"));
		assertEquals("the answer does not open the menu", 4, emulator.num("gameState"));

		emulator.restartToMenu();
		// Saved progress world 3 level 0, taken with SOFT_LEFT, as the line about the last world
		// confirms.
		emulator.play(3, 0, Emulator.SOFT_LEFT);
		emulator.runRightUntil("the story pickup", () -> emulator.num("dialogStep") == 6);
		assertEquals("The last world! ", dialogText(emulator));
		// Step 6 chains to step 7, whose text needs a second page; the second FIRE shows that page
		// and sets dialogNextPage to -1, the third closes the dialog.
		emulator.tap(Emulator.FIRE);
		assertEquals("the line chains to the next", 7, emulator.num("dialogStep"));
		assertTrue("a second page follows", emulator.num("dialogNextPage") > 0);
		emulator.tap(Emulator.FIRE);
		assertEquals(-1, emulator.num("dialogNextPage"));
		assertTrue(emulator.flag("dialogOpen"));
		emulator.tap(Emulator.FIRE);
		assertFalse(emulator.flag("dialogOpen"));
	}

	@Test
	public void aSoftKeyStarOrAPauseOpensTheMenuAndPlayGoesBack() throws MIDletStateChangeException
	{
		Emulator emulator = Emulator.atMenu();
		emulator.play();
		// The first FIRE closes the start line, so SOFT_RIGHT reaches play and opens the menu;
		// FIRE on the menu then resumes with px unchanged.
		emulator.tap(Emulator.FIRE);
		emulator.tap(Emulator.SOFT_RIGHT);
		assertEquals(2, emulator.num("gameState"));
		int x = emulator.player("px");
		emulator.tap(Emulator.FIRE);
		assertEquals(4, emulator.num("gameState"));
		assertEquals("the level goes on as it was", x, emulator.player("px"));

		emulator.tap(Emulator.STAR);
		assertEquals(2, emulator.num("gameState"));
		emulator.tap(Emulator.FIRE);

		// pauseApp followed by startApp takes Startup's later-start path, which calls resumeGame;
		// the menu it lands on resumes the same level on FIRE.
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(emulator.midlet);
		midlet.pauseApp();
		midlet.startApp();
		assertEquals(2, emulator.num("gameState"));
		emulator.tap(Emulator.FIRE);
		assertEquals(4, emulator.num("gameState"));
		assertEquals(x, emulator.player("px"));
	}

	@Test
	public void aLostLifeRestartsTheLevelAndTheLastEndsTheGameWithAHighScore() throws Exception
	{
		Emulator emulator = Emulator.atMenu();
		emulator.play();
		closeStartLineAndWaitForBlinking(emulator);
		loseLifeOnSpikes(emulator, 3);
		// A positive bannerTimer marks the life-lost banner; once it is back at 0 the level has
		// restarted with its start line open and the player at 9 << 4 = 144.
		emulator.waitFor("a life lost", () -> emulator.num("bannerTimer") > 0);
		emulator.waitFor("the level restarted", () -> emulator.num("bannerTimer") == 0 && emulator.flag("dialogOpen"));
		assertEquals(2, emulator.player("lives"));
		assertEquals("back at the start", 9 << 4, emulator.player("px"));

		closeStartLineAndWaitForBlinking(emulator);
		loseLifeOnSpikes(emulator, 1);
		emulator.waitFor("the game-over banner", () -> emulator.num("bannerTimer") > 0);
		assertEquals(0, emulator.player("lives"));
		emulator.waitFor("result screen", () -> emulator.num("gameState") == 8);
		assertEquals(1250, emulator.num("highScore"));
		// The record reads world 1, level 0, high score 1250 and an empty name.
		assertEquals("1 0 1250 ", emulator.saved());

		emulator.restartToMenu();
		// A restart reads the record back, and the menu shows the saved high score as its digits.
		assertArrayEquals(new int[] {0, 0, 1, 2, 5, 0}, (int[]) emulator.value("scoreDigits"));
	}

	@Test
	public void theResultScreenSendsTheScoreUnderANicknameOrGoesToTheMenu() throws Exception
	{
		Emulator emulator = gameOver();
		emulator.tap(Emulator.SOFT_LEFT);
		Displayable form = emulator.current();
		// SOFT_LEFT on the result screen opens NicknameForm, whose text field and OK command are
		// static fields read from its class.
		assertEquals("NicknameForm", form.getClass().getName());
		((TextField) Emulator.get(form.getClass(), "nicknameField")).setString("Ace");

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The report is printed to System.out, so it is captured here and restored in finally,
		// even when the wait fails; the score appears padded to six digits.
		System.setOut(new PrintStream(printed, true));
		try
		{
			Command ok = (Command) Emulator.get(form.getClass(), "okCommand");
			MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().commandAction(ok, form);
			emulator.waitFor("the report", () -> printed.toString().contains("name Ace, score 1250 (001250)"));
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals(9, emulator.num("gameState"));
		emulator.tap(Emulator.FIRE);
		assertEquals(2, emulator.num("gameState"));
		assertEquals("1 0 1250 Ace", emulator.saved());

		// gameOver() starts a new Emulator, which empties the record store; SOFT_RIGHT on the
		// result screen goes straight to the menu.
		Emulator again = gameOver();
		again.tap(Emulator.SOFT_RIGHT);
		assertEquals(2, again.num("gameState"));
	}

	@Test
	public void everyCoinTakenOpensTheExitToTheNextLevelAndWorld() throws Exception
	{
		Emulator emulator = Emulator.atMenu();
		// Level 1 of world 1 has one coin left; taking it changes the exit creature to mode 1 and
		// pauses the player until the next level loads, and the record then holds world 1, level 2
		// and high score 0.
		emulator.play(1, 1, Emulator.SOFT_LEFT);
		assertEquals(1, emulator.num("coinCount"));
		emulator.runRightUntil("the exit", () -> flag(emulator.player(), "paused"));
		assertEquals(0, emulator.num("coinCount"));
		assertEquals("the exit creature changed", 1, Emulator.get(emulator.value("boss"), "mode"));
		emulator.waitFor("the next level", () -> emulator.num("levelNumber") == 2 && emulator.num("gameState") == 4);
		assertEquals("1 2 0 ", emulator.saved());

		emulator.restartToMenu();
		emulator.play(1, 15, Emulator.SOFT_LEFT);
		// After level 15 of world 1 comes world 2 level 0, and the first sprite image must be
		// replaced by the new world's tile set.
		Object tileSet = ((Object[]) emulator.value("spriteImages"))[0];
		emulator.runRightUntil("the next world", () -> emulator.num("worldNumber") == 2 && emulator.num("gameState") == 4);
		assertEquals(0, emulator.num("levelNumber"));
		assertNotSame("the world's own tile set", tileSet, ((Object[]) emulator.value("spriteImages"))[0]);
		assertEquals("2 0 0 ", emulator.saved());
	}

	@Test
	public void theLastLevelEndsWithTheEndingThenTheResult()
	{
		Emulator emulator = Emulator.atMenu();
		emulator.play(3, 15, Emulator.SOFT_LEFT);
		emulator.runRightUntil("the ending", () -> emulator.num("gameState") == 10);
		// textPos turns positive while the ending text shows; the first FIRE shows its second and
		// last page, the second keeps gameState 10, the third goes to the result screen.
		emulator.waitFor("the ending text", () -> emulator.num("textPos") > 0);
		emulator.tap(Emulator.FIRE);
		assertEquals("the second page is the last", -1, emulator.num("textPos"));
		emulator.tap(Emulator.FIRE);
		assertEquals(10, emulator.num("gameState"));
		emulator.tap(Emulator.FIRE);
		assertEquals(8, emulator.num("gameState"));
	}
}
