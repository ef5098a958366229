/*
 * Registers a JDBC driver for xBase table files with DriverManager when the class loads, and gives
 * the base driver its URL prefix, name, default extension, version numbers and one shared table
 * adapter. The static block builds every text constant through prepareChars and then decodeString
 * before registering. connect opens a new DBFConnection for each request, and registerFunction
 * passes SQL function aliases on to Catalog.
 */
package velvinex.jdbc.dbf;

import com.syroZo.Catalog;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import velvinex.database.DefaultSQLTableAdapter;
import velvinex.database.SQLTableAdapterIF;
import velvinex.jdbc.common.CommonDriver;

import org.xBaseJ.Util;

public class DBFDriver extends CommonDriver {
    public static final String DEFAULT_CHARSET;
    public static final String DEFAULT_EXTENSION;
    private static final String driverName;
    private static final int majorVersion = 4;  /* Driver Version Information: major version*/
    private static final int minorVersion = 1;  /* Driver Version Information: minor version*/
    private static final String productName;
    private static final String urlPrefix;
    private static SQLTableAdapterIF tableAdapter;
    private static String[] messages;

    static {
        DEFAULT_CHARSET = decodeString(prepareChars(""));
        DEFAULT_EXTENSION = decodeString(prepareChars(""));
        productName = decodeString(prepareChars(""));
        driverName = decodeString(prepareChars(""));
        urlPrefix = decodeString(prepareChars(""));
        // messages is filled before registerDriver runs because the catch below reads messages[2]
        // if registration fails.
        messages = new String[3];
        messages[0] = decodeString(prepareChars(""));
        messages[1] = decodeString(prepareChars(""));
        messages[2] = decodeString(prepareChars(""));
        // Set before the driver instance is registered, so the adapter already exists once
        // DriverManager can reach the driver.
        tableAdapter = new DefaultSQLTableAdapter();
        try {
            DriverManager.registerDriver(new DBFDriver());
            try {
                // These run only after registration succeeds, so a failed registration leaves the
                // xBaseJ settings untouched.
                Util.setxBaseJProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
                Util.setxBaseJProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
                Util.setxBaseJProperty(decodeString(prepareChars("")), decodeString(prepareChars("")));
            } catch (IOException e) {
                // remaining xBaseJ properties are skipped; the driver stays registered
            }
        } catch (SQLException e) {
            // Turning the failure into an unchecked exception makes class loading fail; the text
            // is messages[2] followed by the cause's message.
            throw new RuntimeException(messages[2] + e.getMessage());
        }
    }

    public String getURLPrefix() {
        return urlPrefix;
    }

    public String getDriverName() {
        return driverName;
    }


    public String getDefaultFileExtension() {
        return DEFAULT_EXTENSION;
    }

    protected Connection connect(Properties props) throws SQLException {
        return new DBFConnection(this, props);
    }

    public int getMajorVersion() {
        return majorVersion;
    }


    public int getMinorVersion() {
        return minorVersion;
    }

    public SQLTableAdapterIF getSQLTableAdapter() {
        return tableAdapter;
    }


    /**
     * Register a function for use in a SQL expression
     *
     * @param alias         the name of the SQL function to register.
     * @param methodAndType the method to associate with the function.
     * @throws Exception if the function cannot be registered
     */
    public static void registerFunction(String alias, String methodAndType) throws Exception {
        try {
            Catalog.registerFunction(alias, methodAndType);
        } catch (Exception e) {
            // The message is messages[1], then the alias, then messages[0], then the cause's text;
            // the cause object itself is not attached.
            throw new Exception(messages[1] + alias + messages[0] + e.getMessage());
        }
    }

    /**
     * A one-character input is first XORed with 99, so that character ends up XORed with both 99
     * and the first key character; other inputs pass through unchanged, and the array is edited in
     * place.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 99);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key that repeats every five positions, chosen by i % 5;
     * for example, index 7 gives 7 % 5 = 2 and uses 'i'.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ switch (i % 5) {
                case 0 -> '/';
                case 1 -> '\'';
                case 2 -> 'i';
                case 3 -> 'm';
                default -> 'c';
            });
        }
        return new String(chars).intern();
    }
}
