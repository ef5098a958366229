/*
 * Wraps a pooled connection as the connection a client uses. close only logs and tells the pool
 * through fireClosingEvent, while closeConnection actually closes the underlying DBFConnection.
 * The constructor takes the driver from the pool's data source.
 */
package velvinex.jdbc.dbf;

import java.sql.SQLException;

public class DBFLogicalConnection extends DBFConnection {
    private DBFPooledConnection pooledConnection = null;
    private static String[] messages;

    static {
        messages = new String[2];
        messages[0] = decodeString2("".toCharArray());
        messages[1] = decodeString2("".toCharArray());
    }

    DBFLogicalConnection(DBFPooledConnection pooledConnection, java.util.Properties props) throws Exception {
        super(pooledConnection.getDataSource().driver, props);
        this.pooledConnection = pooledConnection;
    }

    /**
     * Leaves the underlying connection open so the pool decides whether to reuse it; the log text
     * is messages[1], this object's string form, then messages[0].
     */
    public void close() {
        pooledConnection.getDataSource().driver.writeLog(messages[1] + this.toString() + messages[0]);
        pooledConnection.fireClosingEvent();
    }

    void closeConnection() throws SQLException {
        super.close(); /* destroys the actual connection */
    }

    /**
     * Only drops the pool reference; it neither closes the connection nor calls super.finalize.
     */
    protected void finalize() throws Throwable {
        try {
            if (pooledConnection != null) {
                pooledConnection = null;
            }
        } catch (Exception ignored) {
        }
    }

    private static String decodeString2(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ switch (i % 5) {
                case 0:
                    yield 'S';
                case 1:
                    yield 'Q';
                case 2:
                    yield 'l';
                case 3:
                    yield '_';
                default:
                    yield 'H';
            });
        }
        return new String(chars).intern();
    }
}
