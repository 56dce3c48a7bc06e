package i5;

import app.random.RandomSource;
import app.random.SecureRandomProvider;

/**
 * Gives the platform's default random source.
 */
public final class b_2
{
	public static final b_2 a = new b_2();

	private b_2()
	{
	}

	public RandomSource b()
	{
		return new SecureRandomProvider();
	}
}
