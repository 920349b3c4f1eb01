/*
 * Plays a four-image explosion centred on a fixed point, advancing one image every few draw calls
 * until the images run out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedEffect
{
	public int x;
	public int y;
	public int frame;
	public int framesPerStep;
	public boolean active;
	public int tick;

	public AnimatedEffect(int xPosition, int yPosition)
	{
		framesPerStep = 2;
		x = xPosition;
		y = yPosition;
		frame = 0;
		active = true;
		tick = 0;
	}
	/**
	 * With framesPerStep 2, the first image shows for two calls and later ones for three; returns
	 * false once past the fourth.
	 */
	public final boolean draw(BlockDropCanvas canvas, Graphics g)
	{
		
		if (active == true)
		{
			tick++;
			if (tick > framesPerStep)
			{
				frame++;
				tick = 0;
			}			
			
			if (frame < 4)
			{
				g.drawImage(canvas.explosionImages[frame], x, y, Graphics.VCENTER|Graphics.HCENTER);
			} else {
				active = false;
			}			
			
		}
		return active;
	}
	
	
}
