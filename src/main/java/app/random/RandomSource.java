/*
 * Declares an abstract int source with one shared instance, taken once from
 * PlatformImplementations.INSTANCE when the class initializes. DefaultRandomSource, exposed as
 * EMPTY, forwards every nextInt call to that shared instance.
 */
package app.random;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Base class for random sources.
 */
public abstract class RandomSource
{
	public static final DefaultRandomSource EMPTY = new DefaultRandomSource(null);
	/**
	 * Initialized after EMPTY in class-initialization order; getInstance returns this same object
	 * on every call.
	 */
	private static final RandomSource instance = PlatformImplementations.INSTANCE.defaultPlatformRandom();

	public static final RandomSource getInstance() {
		return RandomSource.instance;
	}

	/*
	 * Public abstract API.
	 */
	public abstract int nextInt();

	/**
	 * Default random source. Serializable; delegates to the platform instance.
	 */
	public static final class DefaultRandomSource
			extends RandomSource
			implements Serializable
	{
		private DefaultRandomSource()
		{
			super();
		}

		public DefaultRandomSource(final DefaultConstructorMarker marker)
		{
			this();
		}

		@Override
		public int nextInt()
		{
			return RandomSource.getInstance().nextInt();
		}
	}
}
