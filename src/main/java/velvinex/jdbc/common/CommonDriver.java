package velvinex.jdbc.common;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import velvinex.database.SQLTableAdapterIF;

/**
 * Base of the file drivers: a URL is the driver's prefix followed by the folder of the tables.
 */
public abstract class CommonDriver implements Driver {

  /** Property that carries the folder to connect(Properties). */
  public static final String PATH_PROPERTY = "path";

  public abstract String getURLPrefix();

  public abstract String getDriverName();

  public abstract String getDefaultFileExtension();

  public abstract SQLTableAdapterIF getSQLTableAdapter();

  protected abstract Connection connect(Properties props) throws SQLException;

  /**
   * @return null unless the URL is this driver's; otherwise a connection to the URL's folder
   */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    Properties props = new Properties();
    if (info != null)
      props.putAll(info);
    props.setProperty(PATH_PROPERTY, url.substring(getURLPrefix().length()));
    return connect(props);
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(getURLPrefix());
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
