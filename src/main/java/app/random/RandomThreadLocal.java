package app.random;

import java.util.Random;

/**
 * Gives each thread its own new java.util.Random.
 */
public final class RandomThreadLocal
		extends ThreadLocal<Random>
{
	@Override
	protected Random initialValue()
	{
		return new Random();
	}
}
