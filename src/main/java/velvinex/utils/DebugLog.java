package velvinex.utils;

import org.apache.log4j.Logger;

/**
 * Debug logging helper.
 */
public class DebugLog {

	/**
	 * Logs the text at debug level when that level is on.
	 */
	public static void debug(Logger logger, String text) {
		if (logger.isDebugEnabled())
			logger.debug(text);
	}
}
