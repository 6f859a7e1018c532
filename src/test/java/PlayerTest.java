/*
 * Tests Player alone against GameCanvas's static tile map. standing() builds a 32 by 32 map of
 * 1024 ints, index x + (y << 5), filled with the empty value 255 and floored with tile 1 on row
 * 11, resets particles, banner and coins, and makes a fresh player standing at tile 10, 10 after
 * one update. Each test places tiles by column and row, calls update() and checks the map, the
 * score digits, lives, timers and position. EnemyTest reuses standing() and both tile() helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Player's rules on GameCanvas's tile map: tiles taken, scoring, lives and collisions.
 */
public class PlayerTest
{
	private Player player;

	static void tile(int x, int y, int value)
	{
		GameCanvas.tileMap[x + (y << 5)] = value;
	}

	static int tile(int x, int y)
	{
		return GameCanvas.tileMap[x + (y << 5)];
	}

	/** An empty map with a floor on row 11 and the player standing on it at tile 10. */
	static Player standing()
	{
		GameCanvas.tileMap = new int[1024];
		Arrays.fill(GameCanvas.tileMap, 255);
		for (int x = 0; x < 32; x++) tile(x, 11, 1);
		GameCanvas.particles = new ObjectList();
		GameCanvas.bannerTimer = 0;
		GameCanvas.coinCount = 2;
		Player player = GameCanvas.player = new Player();
		player.resetGame();
		player.respawn(10, 10);
		// Clearing stunTimer ends the start's protection, so a hazard costs a life on the first
		// update.
		player.stunTimer = 0;
		// One update settles the player on the floor before a test begins.
		player.update();
		return player;
	}

	@Before
	public void setUp()
	{
		player = standing();
	}

	/** Puts a tile in front of the player and returns the points taking it gives. */
	private int take(int value)
	{
		// computeScore turns scoreDigits into score before and after, so the difference is what
		// this one tile gave; column 11 row 10 lies in front of the player and is taken on the
		// very next update.
		player.computeScore();
		int before = player.score;
		tile(11, 10, value);
		player.update();
		assertEquals("taken", 255, tile(11, 10));
		player.computeScore();
		return player.score - before;
	}

	@Test
	public void scoreTilesGiveTheirPointsAndCarryIntoHigherDigits()
	{
		assertEquals(10, take(17));
		assertEquals(25, take(22));
		assertEquals("23 also counts as 20 to 23", 75, take(23));
		// Digits 000995 plus 10 carry through both nines: 995 + 10 = 1005, shown as 001005.
		player.scoreDigits = new int[] {0, 0, 0, 9, 9, 5};
		take(17);
		assertArrayEquals(new int[] {0, 0, 1, 0, 0, 5}, player.scoreDigits);
		assertEquals("001005", player.scoreText);
		// Four tiles give four effects and five pop-ups, because the 75 of tile 23 shows as a 25
		// and a 50 pop-up.
		assertEquals("each tile leaves an effect and a pop-up, 23 two", 9, GameCanvas.particles.size);
	}

	@Test
	public void coinsCountDownWithoutPoints()
	{
		assertEquals(0, take(24));
		assertEquals(1, GameCanvas.coinCount);
	}

	@Test
	public void powerUpsGiveAnExtraJumpAShieldOrFlight()
	{
		take(25);
		assertTrue(player.extraJump);
		take(26);
		assertTrue(player.blinking);
		// The shield sets blinking with a stunTimer of 95; tile 27 leaves flying off and tile 28
		// turns it on.
		assertEquals(95, player.stunTimer);
		take(27);
		assertFalse(player.flying);
		take(28);
		assertTrue(player.flying);

		int y = player.py;
		for (int i = 0; i < 10; i++)
		{
			player.upHeld = true;
			player.update();
		}
		// Ten updates with UP held rise 2 pixels each, 10 x 2 = 20, and an update without UP keeps
		// that height.
		assertEquals("flies up without gravity", y - 20, player.py);
		player.update();
		assertEquals("and hovers", y - 20, player.py);
	}

	@Test
	public void hazardsTakeOneLifeAtATimeUnlessSomethingProtects()
	{
		// Tile 15 at column 11 does not hurt, tile 16 at column 10 does; the loss sets bannerTimer
		// and cooldown to 64, and the same tile 16 takes only the extra jump when one is held.
		tile(11, 10, 15);
		player.update();
		assertEquals("15 hurts only under the player's left edge", 3, player.lives);
		tile(10, 10, 16);
		player.update();
		assertEquals("16 is checked twice but takes one life", 2, player.lives);
		assertEquals(64, GameCanvas.bannerTimer);
		assertEquals(64, player.cooldown);

		player = standing();
		player.extraJump = true;
		tile(10, 10, 16);
		player.update();
		assertEquals("16 is checked twice but the extra jump takes it", 3, player.lives);
		assertFalse("the extra jump is used up instead", player.extraJump);
		assertTrue(player.blinking);

		player = standing();
		GameCanvas.bannerTimer = 10;
		tile(10, 10, 15);
		player.update();
		assertEquals("nothing is lost during the banner", 3, player.lives);

		player = standing();
		player.lives = 1;
		player.scoreDigits = new int[] {0, 0, 1, 2, 5, 0};
		tile(10, 10, 15);
		player.update();
		assertEquals(0, player.lives);
		// Losing the last life computes score from digits 001250 into 1250 and its text.
		assertEquals("the last life computes the final score", 1250, player.score);
		assertEquals("001250", player.scoreText);
	}

	@Test
	public void solidTilesCarryThePlayerAndTheOthersLetHimFall()
	{
		// Tiles 0 to 14 under both feet: only 0 to 9 and 13 hold the player up.
		for (int value = 0; value < 15; value++)
		{
			player = standing();
			tile(10, 11, value);
			tile(11, 11, value);
			player.update();
			assertEquals("tile " + value, value <= 9 || value == 13, player.onGround);
		}
	}

	@Test
	public void wallsAndCeilingsStopThePlayer()
	{
		tile(12, 10, 5);
		for (int i = 0; i < 10; i++)
		{
			player.rightHeld = true;
			player.update();
		}
		// 168 is 24 pixels short of the wall's left edge at 12 << 4 = 192.
		assertEquals("stopped before the wall", 168, player.px);

		player = standing();
		// Tile 13, ground in the test above, acts as a ceiling over row 10; one update with UP
		// held ends the jump with py 156 and vy 0.
		tile(10, 9, 13);
		player.upHeld = true;
		player.update();
		assertEquals("the jump ends at the ceiling", 156, player.py);
		assertEquals(0, player.vy);
	}
}
