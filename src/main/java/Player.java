/**
 * Holds the player's physics, lives and score. resetGame sets speeds, lives and a zeroed six-digit
 * score, and respawn places the player at a tile with 20 ticks of blinking invulnerability. update
 * is called once per tick after the input flags are set: it applies input and gravity, collides
 * against the 32-wide GameCanvas.tileMap, and lets handleTile collect pickups. At the end it
 * clears the flags, so input must be set again before each tick. Enemies and hazards call
 * loseLife, and computeScore turns the digits into a number and text.
 */
public final class Player
{
	// settings
	public int difficulty, runSpeed, jumpSpeed, maxFall, state;
		
	public boolean extraJump, blinking, bouncing, onGround, shielded, flying, paused;
	public boolean upHeld, downHeld, leftHeld, rightHeld, actionHeld;
	public int facing, frameY, frameTimer, animFrame, animPos, invulnTimer, hurtTimer, stunTimer, cooldown;
	
	public int px, py, vx, vy, ledgeX;
			
	public int[] scoreDigits;
	public int score, lives;
	public String scoreText;
	
	public final void resetGame()
	{
		cooldown = 0;
				
		runSpeed = 4;
		jumpSpeed = 10;
		maxFall = 8;	
		
		facing = 1;
		frameY = 0;
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		actionHeld = false;
		
		lives = 3;
		scoreDigits = new int[6];
		int n = 6;
        while (--n >= 0)
                scoreDigits[n] = 0;
	}
	
	public final void respawn(int tx, int ty)
	{
		px = tx << 4;
		// Pixel position of the tile, raised 4 pixels.
		py = (ty << 4) - 4;
		vy = 0;
		vx = 0;
		paused = false;
		bouncing = false;
		onGround = false;
		state = 0;

		cooldown = 0;
		animPos = 0;
		frameY = 0;
		facing = 0;
		shielded = false;		
		hurtTimer = 0;
		
		// Difficulty 0 allows a fall speed of 16; any other difficulty caps it at 3.
		if(difficulty == 0) maxFall = 16;
		else maxFall = 3;

		blinking = true;
		stunTimer = 20;
		extraJump = false;
		flying = false;
	}
	
	public final void loseLife()
	{
		// Hits are ignored while blinking or while the banner is showing.
		if(blinking || GameCanvas.bannerTimer > 0) return;

		// An extra jump acts as a one-hit shield: it is consumed for 14 ticks of blinking instead
		// of a life.
		if(extraJump)
		{
			extraJump = false;
			blinking = true;
			stunTimer = 14;
		}		
		else
		{
			bouncing = false;
			blinking = true;
			// Losing a life freezes update for as long as cooldown stays positive.
			cooldown = 64;
			GameCanvas.bannerTimer = 64;			
			vy = -6;
			animPos = 0;
			lives--;
			if(lives == 0) computeScore();
		}
		GameCanvas.particles.add(new Particle(px, py, (byte) 4));
    }
	
	public final void computeScore()
	{
		// scoreDigits[0] is the most significant digit; for example, {0,0,1,2,5,0} gives 1250 and
		// "001250".
		score = scoreDigits[5] +
				scoreDigits[4] * 10 +
                scoreDigits[3] * 100 +
                scoreDigits[2] * 1000 +
                scoreDigits[1] * 10000 +
                scoreDigits[0] * 100000;
        scoreText = new StringBuffer()
        	.append(Integer.toString(scoreDigits[0]))
            .append(Integer.toString(scoreDigits[1]))
            .append(Integer.toString(scoreDigits[2]))
            .append(Integer.toString(scoreDigits[3]))
            .append(Integer.toString(scoreDigits[4]))
            .append(Integer.toString(scoreDigits[5])).toString();
	}
	
	/**
	 * Arguments run from the most significant digit to the least. Carries go from index 5
	 * downward; for example, digits ending 9,5 plus addScore(0,0,0,0,2,5) give 11,10, which become
	 * 1,2,0 with a carry into index 3.
	 */
	private void addScore(int editPlace1, int editPlace2, int editPlace3, int editPlace4, int editPlace5, int editPlace6)
	{
		scoreDigits[5] += editPlace6;
       	scoreDigits[4] += editPlace5;
        scoreDigits[3] += editPlace4;
        scoreDigits[2] += editPlace3;
        scoreDigits[1] += editPlace2;
        scoreDigits[0] += editPlace1;
        
        int n = 6;
        while (--n >= 0)
        {
            while (scoreDigits[n] > 9)
            {
                scoreDigits[n] -= 10;
                scoreDigits[n - 1]++;
            }
        }
	}
		
	public final void update()
	{
		if(cooldown > 0 || paused) return;
		
		if(flying)
		{
			// Flight sets vy directly to ±2, and gravity is skipped below.
			if(upHeld) vy = -2;
			else if(downHeld) vy = 2;
			else vy = 0;
		}
		else
		{
			if(upHeld && onGround && !bouncing)
			{
				vy = -jumpSpeed;
			}
		}			

		// Holding a direction sets full speed; otherwise friction moves vx one step toward 0 each
		// tick.
		if(leftHeld) vx = -runSpeed;		
		else if(rightHeld) vx = runSpeed;
		else if(vx > 0) vx--;
		else if(vx < 0) vx++;
				
		if(vy < maxFall && !flying) vy++;
		
		int tx = px >> 4;
		// txRight is the column of the right edge, and ty is the row 12 pixels below the predicted
		// next y.
		int txRight = px + 18 >> 4;
		if(tx < 0) tx = 0;
		int ty = (py + vy + 12) >> 4;
		if(ty < 0) ty = 0;
				
		if(frameTimer > 0) frameTimer--;
        else
        {        	
        	// Steps every 2 ticks. Walking frames go 0, 21, 42, 63 and wrap to 0, while 84 is the
        	// airborne frame.
        	frameTimer = 1;
            animFrame += 4;
            if(animFrame > 12) animFrame = 0;
            
            if(onGround || bouncing)
            {
            	if(!shielded)
	        	{
	        		if(vx != 0) animPos += 21;
	        	    if(animPos > 63) animPos = 0;
	        	}
            	else animPos = 0;
                	
            }       	
        }
					
		// Tiles 15 and 16 under the player hurt.
		if(GameCanvas.tileMap[tx + (ty << 5)] > 14 && GameCanvas.tileMap[tx + (ty << 5)] < 17)  loseLife();
		
		handleTile(tx, ty);
		handleTile(tx + 1, ty);
		handleTile(tx + 1, ty + 1);
				
		if(vy < 0)
        {
			// Rising: a solid tile (9 or below, or 13) overhead stops the jump.
			if(ty < 0)
			{
				onGround = false;
				animPos = 84;	
			}
			else if( GameCanvas.tileMap[ tx +  (ty << 5) ] <= 9 || GameCanvas.tileMap[ txRight +  (ty << 5) ] <= 9 || GameCanvas.tileMap[ tx +  (ty << 5) ] == 13 || GameCanvas.tileMap[ txRight +  (ty << 5) ] == 13)
			{
            	vy = 0;
			}
            else
            {
                onGround = false;
                animPos = 84;            	
            }
        }
        else if(ty >= 32) loseLife();        
		else if(ty < 0)
		{
			if(!bouncing) onGround = false;
			if(!bouncing) animPos = 84;			
		}
    	else
        {
            if (GameCanvas.tileMap[tx + (ty + 1 << 5)] <= 9 || GameCanvas.tileMap[txRight +  (ty + 1 << 5)] <= 9 || GameCanvas.tileMap[tx + (ty + 1 << 5)] == 13 || GameCanvas.tileMap[txRight +  (ty + 1 << 5)] == 13)
            {
            	if(!onGround && !bouncing) animPos = 0;
            	onGround = true;
                ledgeX = tx;
                if (tx > 0 && GameCanvas.tileMap[tx - 1 + (ty + 1 << 5)] <= 9) ledgeX--;
                if(tx < 191 && GameCanvas.tileMap[tx + 1 + (ty + 1 << 5)] <= 9) ledgeX++;
                vy = 0;                 
                // Snaps the feet onto the solid row; for example, ty 5 gives py 76. ledgeX moves
                // one column toward a side only when just that neighbour below is solid.
                py = (ty + 1 << 4) - 20;
            }
            else
            {
            	if(!bouncing) onGround = false;
				
				if(!bouncing)
				{
					animPos = 84;
				}
            }                                                 
        }
    
    if(vx < 0)
    {
    	 frameY = 0;
    	 facing = -1;
        if(px > 16 && ty >= 0)
        {
        	// Stops at a solid tile on the left once px is within the first 4 pixels of its tile.
        	if(GameCanvas.tileMap[ tx - 1 +  (ty << 5) ] <= 9)
            if(px % 16 < 4)
            {
                vx = 0;
            }
        	if(GameCanvas.tileMap[ tx - 1 +  (ty << 5) ] == 13)
            if(px % 16 < 4)
            {
                vx = 0;
            }
        }
        else if(px < 16) { vx = 0; px = 16; }        
    }
    else if(vx > 0)
    {
        frameY = 21;
        facing = 1;
        int edgeTx = tx;
        // Past 3 pixels into a tile, the probe moves one column right.
        if(px % 16 > 3) edgeTx++;
        if(ty >= 0)
        {
        	if(GameCanvas.tileMap[edgeTx + 1 + (ty << 5)] <= 9)
            if(px % 16 > 4)
            {
                vx = 0;
            }
            
        	if(GameCanvas.tileMap[edgeTx + 1 + (ty << 5)] == 13)
            if(px % 16 > 4)
            {
                vx = 0;
            }
        }
    }
    else if(vx == 0 && onGround)
    {
        animPos = 0;
    }       
	
    px += vx;
    py += vy;
    

    // stunTimer drives blinking, which loseLife and the enemies' pushHit both respect.
    if(stunTimer > 0)
    {
    	stunTimer--;
    	blinking = true;
    }    	
    else blinking = false;     
    
    if(invulnTimer > 0) invulnTimer--;
    if(hurtTimer > 0) hurtTimer--;
       
    // clear input
    upHeld = false;
    leftHeld = false;
    rightHeld = false;
    downHeld = false;
    actionHeld = false;
	}

	private void handleTile(int tx, int ty)
	{
		int tile = 0;
		
		// Tile 16 hurts. Tiles 17 to 19 add 10 points, 20 to 23 add 25, and tile 23 adds 50 more
		// because tile still holds 23 after the cell is emptied, for 75 in total.
		if ((tile = GameCanvas.tileMap[tx + (ty << 5)]) == 16) loseLife();
		if(tile > 16 && tile < 20)
		{
			GameCanvas.tileMap[tx + (ty << 5)] = 255;	
			addScore(0, 0, 0, 0, 1, 0);
			GameCanvas.particles.add(new Particle(tx << 4, ty << 4, (byte) 5));
			GameCanvas.particles.add(new Particle(px, py, (byte) 0));
		}
				
		if(tile > 19 && tile < 24)
		{
			GameCanvas.tileMap[tx + (ty << 5)] = 255;
			addScore(0, 0, 0, 0, 2, 5);
			GameCanvas.particles.add(new Particle(tx << 4, ty << 4, (byte) 5));
			GameCanvas.particles.add(new Particle(px, py, (byte) 1));
		}			

		if(tile == 23)
		{
			GameCanvas.tileMap[tx + (ty << 5)] = 255;
			addScore(0, 0, 0, 0, 5, 0);
			GameCanvas.particles.add(new Particle(px, py, (byte) 2));
		}
		
		if(tile == 25)
		{
			GameCanvas.tileMap[tx + (ty << 5)] = 255;
			GameCanvas.particles.add(new Particle(tx << 4, py - 16, (byte) 7));
			if(!extraJump) extraJump = true;
		}
		
		// shield
		if(tile == 26)
		{
			GameCanvas.tileMap[tx + (ty << 5)] = 255;
			GameCanvas.particles.add(new Particle(tx << 4, py - 16, (byte) 7));
			blinking = true;
			// A shield gives 96 ticks of blinking.
			stunTimer = 96;
		}
		
		if(tile == 27)
		{
			GameCanvas.tileMap[tx + (ty << 5)] = 255;			
			GameCanvas.particles.add(new Particle(tx << 4, py - 16, (byte) 7));
		}
		
		// fly
		if(tile == 28)
		{
			GameCanvas.tileMap[tx + (ty << 5)] = 255;
			GameCanvas.particles.add(new Particle(tx << 4, py - 16, (byte) 7));
			flying = true;
			animFrame = 0;
		}
		
		if(tile == 24)
		{
			GameCanvas.tileMap[tx + (ty << 5)] = 255;		
			GameCanvas.particles.add(new Particle(tx << 4, ty << 4, (byte) 5));
			// Collecting this tile lowers coinCount, and the boss in Enemy waits for it to reach
			// zero.
			GameCanvas.coinCount--;
		}
	}
}
