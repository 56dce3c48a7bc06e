/*
 * Holds a single resource id constant, assigned in a static initializer.
 */
package app.res;

public final class ResourceIds
{
	public static final int mainLayout;

	static
	{
		mainLayout = 2131296687;
	}

}
