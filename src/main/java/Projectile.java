/**
 * Short-lived object in tile space, positions in pixels with 16-pixel tiles on a 32x32 map read
 * from GameCanvas.tileMap.
 */
public final class Projectile
{
	public int dx;
	public int dy;
	public int x;
	public int y;
	public int frame;	
	public int phase;
	public int width;
	public int height;
		
	public byte kind;
	public int layer;	
	public int timer;	
	public boolean dead = false;
	
	public Projectile(int p_layer, byte p_kind, int p_x, int p_y, int p_dx, int p_dy)
	{		
		kind = p_kind;
		layer = p_layer;
		dx = p_dx;
		dy = p_dy;
		frame = 0;
		width = 16;
		height = 16;

		x = p_x;
		y = p_y;
		
		// Kind 0 always moves up 2 pixels per tick and lives at most 999 ticks, whatever dy
		// was passed.
		switch(kind)
		{
			case 0: phase = 0; frame = 0; dy = -2; timer = 999; break;
		}
	}
	
	public final void tick()
	{		
		int tx = x >> 4;
		int ty = y >> 4;
		
		// A positive dx or dy tests the next tile in that direction, so the leading edge is checked
		// rather than the top-left corner.
		if(dx > 0) tx++;
		if(dy > 0) ty++;
		if(timer > 0)
		{
			timer--;
		}
		else
		{
			dead = true;
			return;
		}
		
		// Leaving the 32x32 grid kills the projectile before tileMap is indexed out of range.
		if(ty > 31 || tx < 0 || tx > 31 || ty < 0)
		{
			dead = true;
			return;	
		}			
		
		switch(kind)
		{
			case 0:
				
				// Checks the tile above (row 0 has none); values 9 and below count as solid and stop
				// the projectile with a particle.
				if(ty > 0 && GameCanvas.tileMap[ tx + (ty - 1 << 5) ] <= 9)
				{
					dead = true;
					GameCanvas.particles.add(new Particle(x, y, (byte) 6));
				}

				y += dy;
				break;
		}
	}
	
	public final boolean collidesWith(int p_x, int p_y, int p_w, int p_h, int p_layer)
	{		
		boolean status = false;
		
		// Layer 2 on the caller's side matches every projectile layer.
		if(layer != p_layer && p_layer != 2) return false;
		
		int tempX = x + width;
		int tempY = y + height;
		
		if(p_x <= tempX && p_x + p_w >= x && p_y <= tempY && p_y + p_h >= y) status = true;		
		
		if(status)
		{
			// Kind 0 is a platform: a falling player whose top is more than 8 pixels above it is
			// snapped onto it, and it never reports a hit.
			if(kind == 0)
			{
				if(GameCanvas.player.vy >= 0 && GameCanvas.player.py < y - 8)
				{				
					GameCanvas.player.py = y - 21;
					GameCanvas.player.vy = 0;
					GameCanvas.player.onGround = true;
				}
				status = false;
			}
		}
						
		return status;
	}	
}
