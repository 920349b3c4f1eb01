/*
 * Linear congruential generator over 48-bit state; bounded ints come from the high bits of each
 * step.
 */
package unnamed;

public final class LcgRandom
{
	public long seed;

	public LcgRandom()
	{
		seed = System.currentTimeMillis();
		setSeed(System.currentTimeMillis());
	}

	public final synchronized void setSeed(long seedValue)
	{
		// Mixes the seed with the multiplier and keeps the low 48 bits, the same mask next
		// applies.
		seed = (seedValue ^ 25214903917L) & 281474976710655L;
	}

	private synchronized int next(int bits)
	{
		final long multiplier = 25214903917L;
		final long addend = 11;
		final long mask = (1L << 48) - 1;

		seed = (seed * multiplier + addend) & mask;
		return (int)(seed >>> (48 - bits));
	}
	public final int nextInt(int n)
	{
		int val;  

		if (n <= 0)
		{
			throw new IllegalArgumentException("n must be positive");
		}

		// Powers of two scale 31 high bits directly; other bounds redraw values from the final
		// partial block, detected when the sum overflows negative.
		if ((n & -n) == n)
		{
			return (int)((n * (long)next(31)) >> 31);
		}

		do
		{
			val = next(31);  
		} while (val - (val % n) + (n - 1) < 0);
		return val % n;
	}
	
}
