/**
 * Models every non-player actor as one class whose behaviour is picked by kind. The constructor
 * sets size, starting velocity and animation range, and for some kinds it rewrites the enemy's own
 * cell in GameCanvas.tileMap. Each tick, update() tests overlap with GameCanvas.player, steps the
 * shared ping-pong animation, runs the kind's rules and then adds dx and dy to the position.
 * onHit() applies damage and starts the death hop. Kind 0 registers itself as GameCanvas.boss, and
 * removeMe only marks the enemy as finished.
 */
public final class Enemy
{
	/**
	 * x and y are pixel positions; tileX and tileY are tile coordinates on the 32-wide map.
	 */
	int x, y, sizeX, sizeY, health, timer, dx, dy, kind, accelY, moveDir, hitHeight;
	int mode, frameY, frameTimer, animDelay, animStep, animMin, animMax, animPos;
	/**
	 * variant 12 selects the 24-pixel sprite for kinds 1 and 2; kind 4 moves the variant argument
	 * into mode.
	 */
	int tileX, tileY, spawnX, spawnY, variant;
	
	/**
	 * dying makes onHit ignore further hits; kind 5 starts out dying, so it can never be damaged.
	 */
	boolean dying, removeMe;
	
	public Enemy(int p_blockPosX, int p_blockPosY, int p_health, int p_spawnX, int p_spawnY, byte p_kind, int p_variant)
	{
		kind = p_kind;
		variant = p_variant;
		
		dying = false;
						
		tileX = p_blockPosX;
		tileY = p_blockPosY;
		
		spawnX = p_spawnX;
		spawnY = p_spawnY;
		
		// Tile to pixel: shifting by 4 multiplies by 16, so tile (3, 2) starts at pixel (48, 32).
		x = tileX << 4;
		y = tileY << 4;
		health = p_health;
		animDelay = 3;
		frameTimer = 0;
		mode = 0;
		removeMe = false;
		hitHeight = -1;
		
		switch(kind)
		{
			case 8:
				sizeX = 16;
				sizeY = 16;
				accelY = -10;
				int pos = 112;
				animMax = pos;
				animMin = pos;
				animPos = pos;	
				tileX = x >> 4;
				// spawnY is the floor of the hop: whenever the enemy sinks below this y, update
				// puts it back and launches it upward.
				spawnY = y;
				break;			
			
			case 7:
				sizeX = 16;
				sizeY = 16;
				// Writes tile 9 into its own cell; Player treats values 9 and below as solid, so
				// the player can stand on this cell.
				GameCanvas.tileMap[tileX + (tileY << 5)] = 9;
				frameY = 16;
				pos = 80;
				animMax = pos;
				animMin = pos;
				animPos = pos;				
				animStep = 0;
				
				// Centres the enemy in its tile, then starts it 44 pixels to one side with a
				// velocity pattern chosen by a random index.
				x += 8;
				y += 8;
				spawnX = x;
				spawnY = y;

				dx = 0;
				dy = 0;
				// << 1 >>> 1 clears the sign bit, so the remainder is never negative and timer is
				// 0, 1 or 2.
				timer = (GameCanvas.random.nextInt() << 1 >>> 1) % 3;
				
				switch(timer)
				{
					case 0: x = x + 44; moveDir = -1; accelY = 1; break;
					case 1: y = y + 44; moveDir = -1; accelY = -1; break;
					case 2: x = x - 44; moveDir = 1; accelY = -1; break;
					case 3: y = y - 44; moveDir = 1; accelY = 1; break;
				}
				timer = 8;

				break;
			case 6: 
				sizeX = 16;
				sizeY = 16;
				
				// Tile parity sets the starting diagonal; for example, tile (4, 5) moves left and
				// down at 2 pixels per tick.
				if(tileY % 2 == 0) dy = -2;
				else dy = 2;
				
				if(tileX % 2 == 0) dx = -2;
				else dx = 2;
				
				// Picks a random sprite column of 0, 16 or 32, which stays fixed because animMin
				// equals animMax.
				animPos = ((GameCanvas.random.nextInt() << 1 >>> 1) % 3) << 4;
				animMax = animPos;
				animMin = animPos;
				animStep = 0;
				break;
			case 5: 
				sizeX = 16;
				sizeY = 16;
				dying = true;
				// Even and odd columns fire out of step, with the first shot after 48 or 12 ticks.
				if(tileX % 2 == 0) timer = 12 * 4;
				else timer = 12;
				break;
			case 4:
				sizeX = 20;
				sizeY = 20;
				x -= 4;
				y -= 4;
				mode = p_variant;
				variant = 0;
				// Overwrites the pickup's own cell with the value of the tile to its right.
				GameCanvas.tileMap[tileX + (tileY << 5)] = GameCanvas.tileMap[tileX + 1 + (tileY << 5)];
				break;
			case 3: 
				sizeX = 16;
				// A 4-pixel strip at the top of its tile. Its cell becomes 0, which Player treats
				// as solid, until the tile cracks away.
				sizeY = 4;
				int frame = 16;
				animMax = frame;
				animMin = frame;
				animStep = 0;
				animPos = frame;	
				frameY = 0;
				GameCanvas.tileMap[tileX + (tileY << 5)] = 0;			
				break;
			case 2: 
				// The 24-pixel sprite is shifted up and left by 4 so it stays centred on the
				// 16-pixel tile; its frames then step by 24.
				if(variant == 12)
				{
					sizeX = 24;
					sizeY = 24;
					x -= 4;
					y -= 4;
					frame = (((GameCanvas.random.nextInt() << 1 >>> 1) % 3) * 24);
				}
				else
				{
					sizeX = 16;
					sizeY = 16;
					frame = (((GameCanvas.random.nextInt() << 1 >>> 1) % 3) << 4);
				}
				dx = 0;
				dy = -2;
				animMax = frame;
				animMin = frame;
				animPos = frame;
				animStep = 0;
				break;
			case 1: 
				if(variant == 12)
				{
					sizeX = 24;
					sizeY = 24;
					frame = (((GameCanvas.random.nextInt() << 1 >>> 1) % 3) * 24);
					x -= 4;
					y -= 4;
				}
				else
				{
					sizeX = 16;
					sizeY = 16;	
					frame = (((GameCanvas.random.nextInt() << 1 >>> 1) % 3) << 4);
				}
				dy = 0;
				dx = -2;
				animMax = frame;
				animMin = frame;
				animPos = frame;			
				animStep = 0;
				break;
			case 0: 
				animStep = 0;
				animMax = 0;
				animMin = 0;
				animPos = 0;
		        // The 32x32 boss covers its spawn tile plus the tiles above and to the left.
		        y -= 16;
		        x -= 16;
		        sizeX = 32;
		        sizeY = 32;
		        GameCanvas.boss = this;
		        variant = 0;
				break;
		}
		
		// No kind sets hitHeight, so it always ends equal to sizeY.
		if(hitHeight == -1) hitHeight = sizeY;
	}

	public final boolean onHit(int p_dx)
	{
		// Enemies that are already dying, including every kind 5, ignore hits and return false.
		if(dying) return false;
		
		switch (kind)
        {
            // Kind 4 takes no damage but still reports the hit.
            case 4: { return true; }
            
            default:
            {
                if (dying)
                {
                    removeMe = true;
                }
                else
                {
                    // Each hit removes one health, so an enemy with health 2 needs two hits. At
                    // zero it hops 6 pixels up and 6 sideways in the direction of p_dx, shown with
                    // frame 72.
                    health--;
                    if (health < 1)
                    {
                        dying = true;
                        mode = 1;
                        dy = -6;
                        
                        int frame = 72;
						animMax = frame;
						animMin = frame;
						animPos = frame;
                        animStep = 0;
                        frameY = 0;
                        if (p_dx > 0) dx = 6;
                        else dx = -6;
                    }
                }                
            }
        }
		
		return true;
	}
	
	public final void update()
	{
		boolean pushHit = false;
        boolean expHit = false;

        int playerY = GameCanvas.player.py;
        int playerX = GameCanvas.player.px;

        // pushHit uses the player's inset box (4 to 18 pixels) and is off while the player blinks.
        // expHit uses the full 0 to 21 box even while blinking, so touch triggers still fire
        // during invulnerability.
        if(!GameCanvas.player.blinking && playerY + 18 >= y && playerY + 4 <= y + hitHeight && playerX + 18 >= x && playerX + 4 <= x + sizeX) pushHit = true;
        if(playerY + 21 >= y && playerY <= y + hitHeight && playerX + 21 >= x && playerX <= x + sizeX) expHit = true;
        
        // With animDelay 3 the animation steps every 4 ticks, bouncing animPos between animMin and
        // animMax; with animStep 0 the frame stays fixed.
        if (frameTimer > 0) frameTimer--;
        else
        {
            frameTimer = animDelay;
            animPos += animStep;
            if(animPos >= animMax)
            {
                animStep = -animStep;
                animPos = animMax;
            }
            else if (animPos <= animMin)
            {
            	animStep = -animStep;
                animPos = animMin;
            }
        }
        
        switch(kind)
        {
        case 0:       
        		// Boss modes move the boss themselves and return, which skips the shared movement
        		// at the end of update.
        		switch(mode)
        		{
        		default:
        			x += dx;
                	y += dy;
                	return;
        		case 0:
        			// Waits until coinCount, which Player.handleTile decrements, drops to zero.
        			if(GameCanvas.coinCount <= 0)
        			{
                    	animPos = 32;
                    	animMax = 32;
                    	animMin = 32;                    	
                    	mode = 1;
                    	GameCanvas.particles.add(new Particle(x + 9, y - 10, (byte) 3));
                    }
        			x += dx;
                	y += dy;
        			return;
        		case 1:
        			// In mode 1, touching the boss while grounded pauses the player, and
        			// Player.update then returns at once.
        			if(pushHit && GameCanvas.player.onGround)
	                {
	                    GameCanvas.player.animPos = 0;
	                    GameCanvas.player.frameTimer = 0;
	                    GameCanvas.player.paused = true;
	                }
	                x += dx;
	                y += dy;
        			return;
        		}
        
         case 1:
        	 // Probes the row 12 pixels below the top. Any tile other than the empty value 255
        	 // ahead of the walker turns it around; a left move checks its own column and a right
        	 // move checks the next one.
        	 tileX = x >> 4;
             tileY = y + 12 >> 4;
             if(dx < 0 && GameCanvas.tileMap[ tileX +  (tileY << 5) ] != 255)
             {
                 dx = -dx;
             }
             else if(dx > 0 && GameCanvas.tileMap[ tileX + 1 +  (tileY << 5) ] != 255)
             {
                 dx = -dx;
             }

             if (dx > 0) frameY = sizeY;
             else frameY = 0;

              if(pushHit) GameCanvas.player.loseLife();
              break;

          case 2:
              tileX = x >> 4;
              tileY = y + 12 >> 4;

              // When rising it checks the row above the probe, and when falling the probe row
              // itself, so it bounces between the nearest non-empty tiles.
              if(dy < 0 && GameCanvas.tileMap[ tileX +  (tileY - 1 << 5) ] != 255)
              {
                  dy = -dy;
              }
                else if(dy > 0  && GameCanvas.tileMap[ tileX +  (tileY << 5) ] != 255)
                {
                      dy = -dy;
                }

              if (playerX > x) frameY = sizeY;
              else frameY = 0;

              if(pushHit) GameCanvas.player.loseLife();
              break;

          // crackingTile
          case 3:
        	  // The crack advances every 5 ticks of contact. frameY becomes 4, 8, 12 and 16 on
        	  // contact ticks 1, 6, 11 and 16; at 16 the tile empties (0xff) and the player is
        	  // pushed up with vy -6.
        	  if(expHit)
              {
                  if(timer > 0) timer--;
                  else
                  {
                      timer = 4;
                      frameY += 4;
                      if(frameY > 12)
                      {
                          removeMe = true;
                          GameCanvas.tileMap[ tileX +  (tileY << 5) ] = 0xff;
                          GameCanvas.player.vy = -6;
                      }
                  }
              }
              break;

          // pickup
          case 4:
        	  // The pickup is collected on touch, but not while a dialog is open.
        	  if(expHit && !GameCanvas.dialogOpen)
        	  {
        		  removeMe = true;
        	  }        	  
              break;
              
          case 5:
        	  // Fires an upward projectile on layer 1 every 65 ticks, starting 12 pixels above the
        	  // enemy's top.
        	  if(timer > 0) timer--;
              else
              {
                  timer = 16 * 4;                
                  GameCanvas.missiles.add(new Projectile(1, (byte)0, x, y - 12, 0, -2));
              }
              break;
              
          case 6:       
			// timer cycles from 60 down to 0, and dy gains 1 on every third tick up to 2, which
			// acts as slow gravity.
			if(timer > 0) timer--;
			else timer = 60;
			
			if(dy < 2 && timer % 3 == 0) dy++;
			
			tileX = x >> 4;
			tileY = y >> 4;
			
			// Rows above 8 are off limits, so the enemy is placed at row 9 (y 144) and stops
			// rising.
			if(tileY < 8)
			{
				y = 9 << 4;
				dy = 0;
			}
			
			tileX = x >> 4;
			tileY = y + 12 >> 4;
            // Landing on a non-empty tile snaps the enemy to the row above it and bounces it up at
            // speed 4.
            if (dy > 0 && GameCanvas.tileMap[tileX + (tileY << 5)] != 255)
            {
                dy = -4;
                y = (tileY << 4) - 16;
            }
			
			tileX = x >> 4;
			tileY = y >> 4;
			
			// Horizontal range is 128 to 370 pixels; reaching the left limit forces rightward
			// motion, and reaching the right limit reverses it.
			if(x < 4 * 32) 
			{
				x = 4 * 32; 
				dx = 2;
			}
			else if(x > 370)
			{
				x = 370;
				dx = -dx;
			}
			
            if (dx > 0) frameY = 16;
            else frameY = 0;

             if(pushHit) GameCanvas.player.loseLife();
             break;
        case 7:
            // accelY and moveDir push dy and dx by 1 per tick, each clamped to ±4.
            if(accelY > 0 && dy < 4) dy = dy + accelY;
            else if(accelY < 0 && dy > -4) dy = dy + accelY;
            
            if(moveDir > 0 && dx < 4) dx = dx + moveDir;
            else if (moveDir < 0 && dx > -4) dx = dx + moveDir;
            
            // Every 9 ticks the pair (accelY, moveDir) rotates (+1,-1), (-1,-1), (-1,+1), (+1,+1)
            // and back to (+1,-1), tracing a loop.
            if (timer > 0) timer--;
            else
            {                
                 timer = 8;

                // cycle through the four acceleration directions
                 if(accelY > 0 && moveDir < 0)
                 {
                	 accelY = -1;
                     moveDir = -1;
                 }
                 else if(accelY < 0 && moveDir < 0)
                 {
                     moveDir = 1;
                 }
                 else if(accelY < 0 && moveDir > 0)
                 {
                	 accelY = 1;
                      moveDir = 1;
                 }
                 else if(accelY > 0 && moveDir > 0)
                 {
                     accelY = 1;
                      moveDir = -1;
                 }
            }
            
             if(pushHit) GameCanvas.player.loseLife();
             break;
             
          case 8:
              
        	 // While timer > 0, subtracting dy cancels the shared y += dy below, so the enemy
        	 // moves only every second tick. Each moving tick dy grows by 1 up to 6, until the
        	 // enemy drops below spawnY and is relaunched at -8.
        	 if(timer > 0)
        	 {
        		 timer--;
        		 y = y - dy;
        	 }
        	 else
        	 {
        		  timer = 1;
        		  if(dy < 6) dy++;
        		  
        		  if(y > spawnY)
        		  {
        			  dy = -8;
        			  y = spawnY;
        		  }
        	 }

              if(pushHit) GameCanvas.player.loseLife();
              break;              
        }
        
        x = x + dx;
        y = y + dy;	
	}
}
