package app.core;

/**
 * Unchecked, so any handler for NullPointerException also catches this.
 */
public class NullRefException extends NullPointerException
{
	// constructor to create NullRefException
	public NullRefException()
	{
	}

	// constructor to create NullRefException using
	// a custom-message
	public NullRefException(String message)
	{
		super(message);
	}
}
