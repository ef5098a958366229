/*
 * Runs a subclass's call() on its own thread and keeps any exception it throws instead of letting
 * it escape run(), so the starter can check wasException or getException after joining. It also
 * holds the object under test and a Properties bag of string settings for the test body.
 */
package velvinex.utils.test;

import java.util.Properties;
import java.util.concurrent.Callable;

import velvinex.utils.DebugLog;

import org.apache.log4j.Logger;

public abstract class TestActionThread extends Thread implements InternalExceptionKeeper, Callable {

	private static final Logger logger = Logger
			.getLogger(TestActionThread.class);

	private Exception exception;
	
	protected Object objectToTest;
	
	protected Properties props = new Properties();
	
	

	/**
	 * Leaves objectToTest null and keeps the default thread name.
	 */
	public TestActionThread() {
	}
	
	public TestActionThread( Object objectToTest ){
		super("Testing object " + objectToTest.getClass());
		this.objectToTest = objectToTest;
	}
	
	public TestActionThread( Object objectToTest, Properties props){
		super("Testing object " + objectToTest.getClass());
		this.objectToTest = objectToTest;
		// The caller's Properties object itself is kept, so setProperty writes into it.
		this.props = props;
	}
	
	public boolean wasException() {
		return this.exception != null;
	}

	public Exception getException() {
		return this.exception;
	}

	public void setException( Exception exception) {
		this.exception = exception;
	}
	
	public void setProperty( String key, String value ){
		this.props.setProperty(key, value);
	}
	
	public String getProperty( String key ){
		return this.props.getProperty(key);
	}
	
	/**
	 * The test body; run() discards its return value.
	 */
	abstract public Object call() throws Exception;

	public void run() {
		
		DebugLog.debug(logger, "TestActionThread is started");
		
		try {
			call();
		} catch (Exception e) {
			System.out.println("Exception in " + this);
			e.printStackTrace();
			logger.warn("TestActionThread has thrown an exception");
			// Only the latest failure is kept, and it is read from other threads through
			// getException.
			this.setException(e);
		}

		DebugLog.debug(logger, "TestActionThread is ended up");
	}
}
