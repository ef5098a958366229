package velvinex.utils.test;

/**
 * Keeps an exception thrown inside a test action.
 */
public interface InternalExceptionKeeper {

	boolean wasException();

	Exception getException();

	void setException(Exception exception);
}
