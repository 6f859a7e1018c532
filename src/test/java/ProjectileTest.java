/*
 * Tests a rising platform: pixel positions are tile coordinates shifted left by four, and each
 * tick moves the platform by its vertical speed of -2 until a tile above, the map's top edge or
 * its timer ends it. The player comes from PlayerTest's standing setup, and tiles are placed
 * through PlayerTest's tile helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The platform a spawner raises: it rises until a tile above stops it and carries a falling player.
 */
public class ProjectileTest
{
	private Player player;
	private Projectile platform;

	@Before
	public void setUp()
	{
		player = PlayerTest.standing();
		platform = new Projectile(1, (byte) 0, 12 << 4, 10 << 4, 0, -2);
	}

	@Test
	public void aPlatformRisesUntilATileAboveStopsIt()
	{
		PlayerTest.tile(12, 5, 1);
		platform.tick();
		// One tick from 160 at speed -2 gives 158.
		assertEquals((10 << 4) - 2, platform.y);
		// The cap of 40 ticks keeps a platform that never stops from hanging the test.
		for (int i = 0; i < 40 && !platform.dead; i++) platform.tick();
		assertTrue(platform.dead);
		assertTrue("just under the tile", platform.y < 7 << 4 && platform.y >= 6 << 4 - 2);
		assertEquals("with an effect", 1, GameCanvas.particles.size);
	}

	@Test
	public void aPlatformCarriesAFallingPlayerAndNeverHitsHim()
	{
		player.px = 12 << 4;
		player.py = (10 << 4) - 12;
		player.vy = 2;
		assertFalse(platform.collidesWith(player.px, player.py, 24, 24, 1));
		// The falling player is snapped onto the platform, 21 above its y, even though
		// collidesWith reports no hit.
		assertEquals(platform.y - 21, player.py);
		assertEquals(0, player.vy);
		assertTrue(player.onGround);

		player.py = (10 << 4) - 12;
		// Negative vertical speed means the player is moving up, so he is left where he is.
		player.vy = -3;
		platform.collidesWith(player.px, player.py, 24, 24, 1);
		assertEquals("a rising player passes through", (10 << 4) - 12, player.py);

		player.vy = 2;
		// The player was carried on layer 1; a call with layer 0 must leave him alone.
		platform.collidesWith(player.px, player.py, 24, 24, 0);
		assertEquals("other layers are not touched", (10 << 4) - 12, player.py);
	}

	@Test
	public void leavingTheMapOrRunningOutOfTimeEndsAPlatform()
	{
		platform.y = 2;
		// The tick takes y from 2 to 0, which is still inside the map.
		platform.tick();
		assertFalse("row 0 has no tile above to stop it", platform.dead);
		platform.tick();
		// The second extra tick carries the platform above the map's top edge, which ends it.
		platform.tick();
		assertTrue(platform.dead);

		platform = new Projectile(1, (byte) 0, 12 << 4, 10 << 4, 0, -2);
		// With its timer at zero, the next tick ends the platform wherever it is.
		platform.timer = 0;
		platform.tick();
		assertTrue(platform.dead);
	}
}
