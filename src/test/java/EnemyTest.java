/*
 * Tests each Enemy kind directly against GameCanvas's static state, without the emulator. setUp
 * builds a fresh floor map and standing player through PlayerTest.standing(), then resets the
 * shared statics the tests rely on: the missiles list, a Random seeded with 1, one coin left and
 * no open dialog. Each test builds an Enemy at a tile column and row, with its kind as the sixth
 * argument, calls update() a counted number of times and reads the enemy's public fields, the tile
 * map or the player. The statics outlive a test, so this reset must come before every test or one
 * test's leftovers reach the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Each kind of Enemy on GameCanvas's tile map, with the player standing on a floor at row 11.
 */
public class EnemyTest
{
	/**
	 * The player made by standing(); a test that calls standing() again must store the new one
	 * here, or touch() moves a player the enemies no longer see.
	 */
	private Player player;

	@Before
	public void setUp()
	{
		player = PlayerTest.standing();
		// A seeded Random makes the spawner, bouncer and orbiter runs repeat exactly, and
		// coinCount 1 keeps the exit creature closed until a test sets it to 0.
		GameCanvas.missiles = new ObjectList();
		GameCanvas.random = new Random(1);
		GameCanvas.coinCount = 1;
		GameCanvas.dialogOpen = false;
	}

	/**
	 * Puts the player's pixel position exactly on the enemy's, so the two overlap whatever their
	 * sizes.
	 */
	private void touch(Enemy enemy)
	{
		player.px = enemy.x;
		player.py = enemy.y;
	}

	@Test
	public void theExitCreatureOpensOnceEveryCoinIsTakenAndStopsAStandingPlayer()
	{
		// Building kind 0 is enough to make it GameCanvas.boss; its mode stays 0 while a coin is
		// left and turns to 1, with animMin 32, on the first update after coinCount reaches 0.
		Enemy exit = new Enemy(14, 10, 0, 0, 0, (byte) 0, 5);
		assertSame(exit, GameCanvas.boss);
		exit.update();
		assertEquals(0, exit.mode);
		GameCanvas.coinCount = 0;
		exit.update();
		assertEquals(1, exit.mode);
		assertEquals(32, exit.animMin);
		assertFalse(player.paused);
		// px 200 is near the exit's own x of 14 << 4 = 224, and at that spot the next update
		// pauses the player.
		player.px = 200;
		exit.update();
		assertTrue(player.paused);
	}

	@Test
	public void everyMovingKindCostsALifeOnTouchButNotWhileThePlayerBlinks()
	{
		// Each pair is a kind and the constructor's last argument; standing() is called again for
		// every kind, so lives start at 3 and exactly one touch outside blinking should leave 2.
		int[][] kinds = {{1, 6}, {2, 6}, {6, 6}, {7, 11}, {8, 1}};
		for (int[] kind : kinds)
		{
			player = PlayerTest.standing();
			Enemy enemy = new Enemy(12, 10, 0, 0, 0, (byte) kind[0], kind[1]);
			player.blinking = true;
			touch(enemy);
			enemy.update();
			assertEquals("kind " + kind[0] + " while blinking", 3, player.lives);
			player.blinking = false;
			touch(enemy);
			enemy.update();
			assertEquals("kind " + kind[0], 2, player.lives);
		}
	}

	@Test
	public void walkersAndClimbersTurnAtAnyTileThatIsNotEmpty()
	{
		// Tile 24 is a coin, not ground; the walker at column 10 ends with dx 2 after two updates,
		// which shows any tile other than 255 turns it.
		PlayerTest.tile(9, 10, 24);
		Enemy walker = new Enemy(10, 10, 0, 0, 0, (byte) 1, 6);
		walker.update();
		walker.update();
		assertEquals("turned at the coin", 2, walker.dx);

		PlayerTest.tile(10, 8, 1);
		// The climber starts just under a tile on row 8 and turns down to dy 2; ten more updates
		// bring it down to the floor on row 11, where it turns back to dy -2.
		Enemy climber = new Enemy(10, 9, 0, 0, 0, (byte) 2, 6);
		climber.update();
		assertEquals("turned under the tile", 2, climber.dy);
		for (int i = 0; i < 10; i++) climber.update();
		assertEquals("and again on the floor", -2, climber.dy);
	}

	@Test
	public void aCrackingTileBreaksAfterThePlayerStandsOnIt()
	{
		// Kind 3 writes 0 into its own tile, so it is solid ground until it breaks; frameY stays 0
		// while nobody stands on it.
		Enemy crack = new Enemy(12, 10, 0, 0, 0, (byte) 3, 8);
		assertEquals("solid until it breaks", 0, PlayerTest.tile(12, 10));
		crack.update();
		assertEquals(0, crack.frameY);
		player.px = 12 << 4;
		// Puts the player 20 pixels above the tile's top, (10 << 4) - 20 = 140, standing on it; 15
		// updates leave it whole and the 16th empties the tile to 255 and throws the player up at
		// vy -6.
		player.py = (10 << 4) - 20;
		for (int i = 0; i < 15; i++) crack.update();
		assertFalse(crack.removeMe);
		crack.update();
		assertTrue(crack.removeMe);
		assertEquals(255, PlayerTest.tile(12, 10));
		assertEquals("the player is bounced up", -6, player.vy);
	}

	@Test
	public void aStoryPickupIsTakenOnTouchButNotDuringADialog()
	{
		// Kind 4 copies the tile on its right into its own spot, here the coin 24; a touch takes
		// it only on an update made while no dialog is open.
		PlayerTest.tile(13, 10, 24);
		Enemy pickup = new Enemy(12, 10, 0, 0, 0, (byte) 4, 1);
		assertEquals("its spot takes the tile on its right", 24, PlayerTest.tile(12, 10));
		pickup.update();
		assertFalse(pickup.removeMe);
		touch(pickup);
		GameCanvas.dialogOpen = true;
		pickup.update();
		assertFalse(pickup.removeMe);
		GameCanvas.dialogOpen = false;
		pickup.update();
		assertTrue(pickup.removeMe);
	}

	@Test
	public void aSpawnerRaisesAPlatformEvery64Ticks()
	{
		// Column 13 is odd; the first platform appears on the 13th update at y = (11 << 4) - 12 =
		// 164, and the second on the 78th.
		Enemy spawner = new Enemy(13, 11, 0, 0, 0, (byte) 5, 0);
		for (int i = 0; i < 12; i++) spawner.update();
		assertEquals("an odd column starts after 12 ticks", 0, GameCanvas.missiles.size);
		spawner.update();
		assertEquals(1, GameCanvas.missiles.size);
		assertEquals((11 << 4) - 12, ((Projectile) GameCanvas.missiles.get(0)).y);
		for (int i = 0; i < 64; i++) spawner.update();
		assertEquals(1, GameCanvas.missiles.size);
		spawner.update();
		assertEquals(2, GameCanvas.missiles.size);
	}

	@Test
	public void aBouncerStaysBelowRowEightBouncesOnTilesAndTurnsAtItsRange()
	{
		// From row 5 the first update moves it to 9 << 4 = 144, below row 8; within 40 updates it
		// hits the floor and rebounds at dy -4.
		Enemy bouncer = new Enemy(12, 5, 0, 0, 0, (byte) 6, 6);
		bouncer.update();
		assertEquals(9 << 4, bouncer.y);
		for (int i = 0; i < 40 && bouncer.dy != -4; i++) bouncer.update();
		assertEquals("bounced on the floor", -4, bouncer.dy);
		assertTrue(bouncer.y < 11 << 4);

		// Pixel 120 lies left of the spawn column's 12 << 4 = 192 and 380 right of it; each sets
		// dx away from that side, to 2 and then -2.
		bouncer.x = 120;
		bouncer.update();
		assertEquals(2, bouncer.dx);
		bouncer.x = 380;
		bouncer.update();
		assertEquals(-2, bouncer.dx);
	}

	@Test
	public void anOrbiterBlocksItsTileAndCyclesThroughFourDirections()
	{
		// Kind 7 writes tile 9 into its spawn tile; over 200 updates the pair of accelY and
		// moveDir takes exactly four values, and the orbiter never strays 96 pixels, six tiles,
		// from its spawn.
		Enemy orbiter = new Enemy(12, 5, 0, 0, 0, (byte) 7, 11);
		assertEquals(9, PlayerTest.tile(12, 5));
		Set<String> directions = new HashSet<>();
		for (int i = 0; i < 200; i++)
		{
			orbiter.update();
			directions.add(orbiter.accelY + "," + orbiter.moveDir);
			assertTrue("stays near its tile", Math.abs(orbiter.x - orbiter.spawnX) < 96 && Math.abs(orbiter.y - orbiter.spawnY) < 96);
		}
		assertEquals(4, directions.size());
	}

	@Test
	public void aJumperLeapsFromItsSpotAndFallsBackToIt()
	{
		// Over 100 updates the jumper must rise at least 32 pixels above spawnY and never drop
		// more than 8 below it.
		Enemy jumper = new Enemy(12, 10, 0, 0, 0, (byte) 8, 1);
		int highest = jumper.y, lowest = jumper.y;
		for (int i = 0; i < 100; i++)
		{
			jumper.update();
			highest = Math.min(highest, jumper.y);
			lowest = Math.max(lowest, jumper.y);
		}
		assertTrue(highest <= jumper.spawnY - 32);
		assertTrue(lowest <= jumper.spawnY + 8);
	}
}
