import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import velvinex.utils.TestUtils;

/**
 * Creates a table in the folder given on the command line, inserts rows with a
 * PreparedStatement and prints the plan and the result of a query.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		folder.mkdirs();
		Class.forName("velvinex.jdbc.dbf.DBFDriver");
		// the URL is the folder itself
		try (Connection connection = DriverManager.getConnection(folder.getPath())) {
			Statement statement = connection.createStatement();
			if (new File(folder, "people").exists())
				statement.executeUpdate("DROP TABLE people");
			statement.executeUpdate("CREATE TABLE people (id INTEGER, name VARCHAR(20), salary NUMERIC(10,2), note LONGVARCHAR)");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO people VALUES (?, ?, ?, ?)");
			String[] names = { "Ann", "Bob", "Cid" };
			for (int i = 0; i < names.length; i++) {
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				insert.setDouble(3, 1000.5 * (i + 1));
				insert.setString(4, "memo of " + names[i]);
				insert.executeUpdate();
			}
			TestUtils.printPlanAndExecuteQuery(statement, "SELECT id, name, salary, note FROM people WHERE salary > 1500");
		}
	}
}
