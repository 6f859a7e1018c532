/**
 * A short effect. Kinds 0 to 2 are the score pop-ups of 10, 25 and 50 points, 16x8 cells under
 * the banner of the words sheet (slot 10), and rise while they last. Kinds 3 to 7 are effects
 * from the effects sheet (slot 7), one row of four 16x16 frames a kind: 3 the exit opening, 4 a
 * life lost, 5 a tile taken, 6 a platform hitting a ceiling, 7 a power-up taken.
 */
public final class Particle
{
	public int x, y, width, height, imageIndex, offsetX, offsetY;
	public boolean done;

	private int age, life;

	public Particle(int p_x, int p_y, byte p_kind)
	{
		x = p_x;
		y = p_y;
		if(p_kind < 3)
		{
			imageIndex = 10;
			width = 16;
			height = 8;
			// Kinds 0, 1 and 2 sit at x 0, 16 and 32 on the sheet.
			offsetX = p_kind << 4;
			offsetY = 11;
			// At a pixel a tick, a pop-up rises 16 pixels before it ends.
			life = 16;
		}
		else
		{
			imageIndex = 7;
			width = 16;
			height = 16;
			// Kind 3 is the row at y 0 and kind 7 the row at y 64.
			offsetY = (p_kind - 3) << 4;
			// Eight ticks at two a frame cover the four frames, with offsetX 0, 16, 32 and 48.
			life = 8;
		}
	}

	public final void update()
	{
		// Pop-ups move up a pixel a tick; effects show each of their frames for two ticks.
		if(imageIndex == 10) y--;
		else offsetX = (age >> 1) << 4;
		if(++age >= life) done = true;
	}
}
