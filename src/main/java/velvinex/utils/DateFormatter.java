package velvinex.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads dates written as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss, and as java.sql.Timestamp writes them,
 * with a fraction of a second.
 */
public class DateFormatter {

	private static final String[] FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	public DateFormatter() {
	}

	public Date parseDate(String text) throws ParseException {
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(text, position);
			if (date != null && position.getIndex() == text.length())
				return date;
		}
		try {
			return Timestamp.valueOf(text);
		} catch (IllegalArgumentException e) {
			throw new ParseException(text, 0);
		}
	}
}
