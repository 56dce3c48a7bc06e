/*
 * Implements RandomBase's getRandom by reading the current value of a RandomThreadLocal created
 * with the provider.
 */
package app.random;

import java.util.Random;

public final class SecureRandomProvider
		extends RandomBase
{
	// Holds one Random per thread.
	private final RandomThreadLocal randomStorage = new RandomThreadLocal();

	@Override
	public Random getRandom()
	{
		return this.randomStorage.get();
	}
}
