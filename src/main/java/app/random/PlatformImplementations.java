/*
 * Singleton whose defaultPlatformRandom gives a new SecureRandomProvider as the default random
 * source on each call.
 */
package app.random;

/**
 * Gives the platform's default random source.
 */
public final class PlatformImplementations
{
	public static final PlatformImplementations INSTANCE = new PlatformImplementations();

	private PlatformImplementations()
	{
	}

	public RandomSource defaultPlatformRandom()
	{
		return new SecureRandomProvider();
	}
}
