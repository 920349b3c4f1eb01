/*
 * Bursts three particles from one point, moving and drawing them on each render call until every
 * one has used up its life.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SnowBurst
{
	public int particleCount;
	public int[] xs;
	public int[] ys;
	public int[] velX;
	public int[] velY;
	public int[] life;
	public int[] maxLife;
	public boolean[] alive;
	public boolean anyAlive;

	public SnowBurst(int x, int y, BlockDropCanvas canvas)
	{
		particleCount = 3;

		xs = null;
		ys = null;
		velX = null;
		velY = null;
		life = null;
		maxLife = null;
		alive = null;

		xs = new int[particleCount];
		ys = new int[particleCount];
		velX = new int[particleCount];
		velY = new int[particleCount];
		life = new int[particleCount];
		maxLife = new int[particleCount];
		alive = new boolean[particleCount];

		for (int i = 0; i < particleCount; i++)
		{
			xs[i] = x;
			ys[i] = y;
			// Life is 20 to 28 calls, velX is -14 to 14, and velY is -11 to 14 before its sign is
			// flipped half the time.
			life[i] = canvas.rng.nextInt(9) + 20;
			maxLife[i] = life[i];
			alive[i] = true;
			velX[i] = canvas.rng.nextInt(15) - canvas.rng.nextInt(15);
			velY[i] = canvas.rng.nextInt(15) - canvas.rng.nextInt(12);
			if (canvas.rng.nextInt(2) == 0)
			{
				velY[i] *= -1;
			}
		}
	}

	public final boolean render(BlockDropCanvas canvas, Graphics g)
	{
		anyAlive = false;
		for (int i = 0; i < particleCount; i++)
		{
			if (alive[i])
			{
				anyAlive = true;
				// The image depends on remaining life: above half uses image 0, above a quarter
				// image 1, and the rest image 2. Example: maxLife 24 switches at life 12 and 6.
				if (life[i] > 2 * maxLife[i] / 4)
				{
					g.drawImage(canvas.snowImages[0], xs[i], ys[i], Graphics.VCENTER|Graphics.HCENTER);
				} else if (life[i] > maxLife[i] / 4)
				{
					g.drawImage(canvas.snowImages[1], xs[i], ys[i], Graphics.VCENTER|Graphics.HCENTER);
				} else
				{
					g.drawImage(canvas.snowImages[2], xs[i], ys[i], Graphics.VCENTER|Graphics.HCENTER);
				}
				// Gravity adds 1 to velY each call; positions move by a third of the velocity,
				// truncated toward zero.
				velY[i]++;
				xs[i] += velX[i] / 3;
				ys[i] += velY[i] / 3;
				life[i]--;

				if (life[i] <= 0)
				{
					alive[i] = false;
				}
			}
		}
		// True if any particle was alive when this call began, including ones that died during it.
		return anyAlive;
	}

	
}
