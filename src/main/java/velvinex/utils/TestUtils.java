/*
 * Prints JDBC query plans, column headers and row values as tab-separated text to a PrintStream,
 * and offers helpers for summing a folder's file sizes and copying streams. Each query helper runs
 * a statement, prints a header built from the result-set metadata, then prints every row, picking
 * a getter by JDBC type code. The header must come first because row printing advances the cursor
 * to its end. Plan printing sends the same SQL again with an "explain " prefix, so the database
 * must accept that syntax.
 */
package velvinex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class TestUtils {

	public static void printPlanAndExecuteQuery(Statement s, String sql)
	throws Exception {
		// Delegates to the three-argument form with standard output.
		printPlanAndExecuteQuery(s, sql, System.out);		
	}
	
	public static void printPlanAndExecuteQuery(Statement s, String sql, PrintStream out)
	throws Exception {
		
		out.println("\n--- plan ---");
		// The plan comes back as an ordinary result set, e.g. "select * from t" is sent as
		// "explain select * from t", so the statement is sent twice: once for the plan and once
		// for real.
		printQueryOut(s, "explain " + sql, out);
		out.println("\n--- result ---");
		printQueryOut(s, sql, out);		
		
	}

	public static void printPlanAndExecuteUpdate(Statement s, String sql, PrintStream out)
			throws Exception {

		out.println("\n--- plan ---");
		printQueryOut(s, "explain " + sql, out);
		out.println("/* updated " + s.executeUpdate(sql) + " rows */");
	}
	
	public static void printTableOut(Statement s, String tableName, PrintStream out) throws SQLException{
		// The table name is spliced into the SQL text as it stands, so any schema prefix or
		// quoting must already be part of it.
		ResultSet resultSet = s.executeQuery("SELECT * FROM " + tableName);
		printColumnsOut(resultSet, out);
		printResultSetOut(resultSet, out);
		resultSet.close();
	}
	
	public static void printQueryOut(Statement s, String query, PrintStream out) throws SQLException{
		// Columns are printed before rows because printResultSetOut moves the cursor past the last
		// row.
		ResultSet resultSet = s.executeQuery(query);
		printColumnsOut(resultSet, out);
		printResultSetOut(resultSet, out);
		resultSet.close();
	}
	
	public static int printUpdateOut(Statement s, String query, PrintStream out) throws SQLException{
		// Returns the affected-row count and prints nothing to out.
		return s.executeUpdate(query);
	}
	
	public static void printDetailedQueryOut(Statement s, String query, PrintStream out) throws SQLException{
		ResultSet resultSet = s.executeQuery(query);
		printDetailedColumnsOut(resultSet, out);
		printResultSetOut(resultSet, out);
		resultSet.close();
	}
	
	/**
	 * Works like printColumnsOut but adds precision and, for most types, scale from the metadata,
	 * e.g. a VARCHAR column NAME with precision 20 and scale 0 prints "NAME[Str(20,0)]"; types
	 * without a case, SMALLINT among them, print "[Unk]".
	 */
	public static void printDetailedColumnsOut(ResultSet resultSet, PrintStream out) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		// JDBC column indices are 1-based, so the loop runs from 1 through getColumnCount
		// inclusive.
		for(int i = 1; i <= metaData.getColumnCount(); i++){
			out.print(metaData.getColumnName(i));
			switch( metaData.getColumnType(i) ){
				case  Types.BOOLEAN: out.print("[Bool]");
									break;
				case  Types.BLOB: out.print("[BLOB(" + metaData.getPrecision(i) + ")]");
									break;
				case  Types.JAVA_OBJECT: out.print("[Object(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.CHAR: out.print("[Chr(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.VARCHAR: out.print("[Str(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.DATE: out.print("[date]");
									break;
				case  Types.TIME: out.print("[Time]");
									break;
				case  Types.TIMESTAMP: out.print("[Dat]");
									break;
				case  Types.NUMERIC:
				case  Types.DECIMAL: out.print("[BigDecimal(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.FLOAT: out.print("[Flt(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.REAL: out.print("[Flt(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.DOUBLE: out.print("[Double(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.INTEGER: out.print("[Int(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.BIGINT: out.print("[Long(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;
				case  Types.VARBINARY: out.print("[Varbinary(" + metaData.getPrecision(i) + ")]");
									break;
				case  Types.LONGVARCHAR: out.print("[Longstr(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")]");
									break;	
				default:			out.print("[Unk]");
									break;
			}
			out.print("\t");
		}
		// Ends the header line and adds a dashed separator beneath it.
		out.println("\n------------------------------");
	}

	public static void printColumnsOut(ResultSet resultSet, PrintStream out) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		for(int i = 1; i <= metaData.getColumnCount(); i++){
			out.print(metaData.getColumnName(i));
			// Maps each JDBC type code to a short tag; FLOAT and REAL share "[Flt]", and INTEGER
			// and SMALLINT share "[Int]".
			switch( metaData.getColumnType(i) ){
				case  Types.BOOLEAN: out.print("[Bool]");
									break;
				case  Types.BLOB: out.print("[BLOB]");
									break;
				case  Types.JAVA_OBJECT: out.print("[Object]");
									break;
				case  Types.CHAR: out.print("[Chr]");
									break;
				case  Types.VARCHAR: out.print("[Str]");
									break;
				case  Types.DATE: out.print("[date]");
									break;
				case  Types.TIME: out.print("[Time]");
									break;
				case  Types.TIMESTAMP: out.print("[Dat]");
									break;
				case  Types.NUMERIC:
				case  Types.DECIMAL: out.print("[BigDecimal]");
									break;
				case  Types.FLOAT:
				case  Types.REAL: out.print("[Flt]");
									break;
				case  Types.DOUBLE: out.print("[Double]");
									break;
				case  Types.INTEGER: 
				case  Types.SMALLINT: out.print("[Int]");
									break;
				case  Types.BIGINT: out.print("[Long]");
									break;
				case  Types.VARBINARY: out.print("[Varbinary]");
									break;
				case  Types.LONGVARCHAR: out.print("[Longstr]");
									break;	
				default:			out.print("[Unk]");
									break;
			}
			out.print("\t");
		}
		out.println("\n------------------------------");
	}
	

	public static void printResultSetOut(ResultSet resultSet, PrintStream out) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		// Each pass prints one row; an empty result prints nothing after the header.
		while(resultSet.next()){
			for(int i = 1; i <= metaData.getColumnCount(); i++){ 
				// The getter follows the column type, so DECIMAL values keep their scale through
				// BigDecimal, e.g. "12.50"; CHAR and any type without a case fall to getString in
				// the default branch.
				switch( metaData.getColumnType(i) ){
					// JDBC primitive getters return false or 0 for SQL NULL, so NULL booleans and
					// numbers in these branches print as false, 0 or 0.0 rather than "null".
					case  Types.BOOLEAN: out.print(resultSet.getBoolean(i) + "\t");
										break;
					// A non-null VARBINARY value is wrapped as "array[...]" around its string
					// form; NULL prints as "null".
					case  Types.VARBINARY: {
										String str = resultSet.getString(i);
										if ( str == null ){
											out.print("null" + "\t");
										} 
										else {
											out.print("array[" + resultSet.getString(i) + "]" + "\t");
										}
										break;
									}
					case  Types.BLOB: out.print(resultSet.getObject(i) + "\t");
										break;
					case  Types.VARCHAR: out.print(resultSet.getString(i) + "\t");
										break;
					case  Types.DATE: out.print(resultSet.getDate(i) + "\t");
										break;
					case  Types.TIME: out.print(resultSet.getTime(i) + "\t");
									break;
					case  Types.TIMESTAMP: out.print(resultSet.getTimestamp(i) + "\t");
										break;
					case  Types.NUMERIC:
					case  Types.DECIMAL: out.print(resultSet.getBigDecimal(i) + "\t");
										break;
					case  Types.FLOAT:
					case  Types.REAL: out.print(resultSet.getFloat(i) + "\t");
										break;
					case  Types.DOUBLE: out.print(resultSet.getDouble(i) + "\t");
										break;
					case  Types.INTEGER:
					case  Types.SMALLINT: out.print(resultSet.getInt(i) + "\t");
										break;
					case  Types.BIGINT: out.print(resultSet.getLong(i) + "\t");
										break;
					case  Types.LONGVARCHAR: out.print(resultSet.getObject(i) + "\t");
										break;	
					case  Types.JAVA_OBJECT: {
					
					// Only the runtime class is printed, e.g. "obj=class java.lang.String", or
					// "obj=NULL" when the value is null.
					Object obj = resultSet.getObject(i);
					String cls = "NULL"; 
					
					if ( obj != null ) 
						cls = obj.getClass() + "";
					out.print("obj=" + cls + "\t");
											}
										break;
					default: out.print(resultSet.getString(i) + "\t");
										break;
				}
			}
			// Ends the row after its trailing tab.
			out.println("");
		}
	}

	/**
	 * Sums File.length of the folder's direct entries, skipping names equal to log.txt or
	 * logDataSource.txt in any case, without descending into subfolders; e.g. a.dat of 100 bytes
	 * and LOG.TXT of 50 bytes give 100.
	 */
	public static long calculateFolderSize(String path){
		File folder = new File(path);
		File[] files = folder.listFiles();
		long total = 0;
		long logSize = 0;
		for ( int i=0; i<files.length; i++){
			if ( !files[i].getName().equalsIgnoreCase("log.txt") && !files[i].getName().equalsIgnoreCase("logDataSource.txt") )
				total += files[i].length();
			else
				logSize += files[i].length();
		}
		return total;
	}
	
	public static void copyStream( InputStream source, File target ) throws IOException {
		// Opens a new FileOutputStream on target, replacing any existing content, and copies
		// through an 8192-byte buffer.
		copyStream( source, new FileOutputStream( target ), 8192 );
	}
	
	public static void copyStream( InputStream source, PrintStream out ) throws IOException {
		copyStream( source, out, 8192 );
	}
	
	/**
	 * Each read fills up to batchSize bytes, and only the count actually read is written; at the
	 * end both source and out are closed, including a caller's stream such as System.out.
	 */
	public static void copyStream( InputStream source, OutputStream out, int batchSize ) throws IOException {
		byte[] buffer = new byte[ batchSize ];
		int read;
		while( ( read = source.read( buffer ) ) != -1 ) 
			out.write( buffer, 0, read );
		source.close();
		out.flush();
		out.close();
	}
	
}
