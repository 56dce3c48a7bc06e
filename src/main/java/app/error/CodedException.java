package app.error;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Exception that carries an integer code.
 */
public class CodedException extends Exception
{
	private final int code;

	public CodedException(final String message, final int code)
	{
		// The message passes through Preconditions.checkNotEmpty first; the code is stored as given, with no range
		// check.
		super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."));
		this.code = code;
	}

	public CodedException(final String message, final int code, final Throwable cause)
	{
		super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."), cause);
		this.code = code;
	}


	/**
	 * Returns the exact value given at construction; it never changes afterwards.
	 */
	public int getCode()
	{
		return this.code;
	}

}
