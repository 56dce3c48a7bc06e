package app.random;

import java.util.Random;

/**
 * Random source whose values come from the java.util.Random that getRandom() hands back.
 */
public abstract class RandomBase
		extends RandomSource
{
	public abstract Random getRandom();

	@Override
	public int nextInt()
	{
		return getRandom().nextInt();
	}
}
