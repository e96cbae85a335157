/*
 * Writes JSON and XML files into a JUnit temporary folder, or serves JSON from a local HttpServer,
 * then reads them through JsonDataFactory or XmlDataFactory via a "tree" data source. The rows
 * helper lists the tables, asserts that the wanted one is there, then reads every row with the
 * requested columns by position. The tests check how values are typed, with JSON numbers read as
 * Double and an XML date read as java.sql.Date, and that a child missing from one element reads as
 * null. They also check that a URL source sends the configured Basic credentials and that a
 * missing table, a wrong prefix or an empty file name raise ReportException.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.database.xml.JsonDataFactory;
import com.inet.report.database.xml.TreeDataFactory;
import com.inet.report.database.xml.XmlDataFactory;
import com.sun.net.httpserver.HttpServer;

/**
 * JSON and XML files or URLs as data sources: tables, columns and rows.
 */
public class TreeDataSourceTest
{
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * The auth property is set only when it is not null, so a file source has no auth entry at
     * all.
     */
    private static Datasource datasource( String file, String auth )
    {
        DataSourceConfiguration cfg = new DataSourceConfiguration( "tree" );
        cfg.addProperty( "file", file );
        if( auth != null )
        {
            cfg.addProperty( "auth", auth );
        }
        return new Datasource( new Engine(), cfg );
    }

    /** Lists the tables, then reads all rows of the given table with the given columns. */
    private static List<Object[]> rows( TreeDataFactory factory, Datasource ds, String table, String... columns ) throws Exception
    {
        // Table names carry a prefix: JSON tables start with "json.", while XML tables are the
        // path of element names, such as "staff.person".
        Map<String, TableSourceInfo> tables = factory.getTableSourceInfos( ds, null );
        assertTrue( tables.containsKey( table ), "tables: " + tables.keySet() );
        TableSource ts = ds.createTableSource( table );
        List<DatabaseField> fields = new ArrayList<>();
        for( String column : columns )
        {
            fields.add( ts.createDatabaseField( column ) );
        }
        List<Object[]> rows = new ArrayList<>();
        try( TableData data = factory.getTableSourceData( ts, fields ) )
        {
            ResultSet rs = data.getData();
            while( rs.next() )
            {
                // Columns are read by their 1-based index in the order they were asked for, so
                // row[i] holds columns[i].
                Object[] row = new Object[columns.length];
                for( int i = 0; i < row.length; i++ )
                {
                    row[i] = rs.getObject( i + 1 );
                }
                rows.add( row );
            }
        }
        return rows;
    }

    @Test
    public void jsonFileGivesTypedRows() throws Exception
    {
        Path file = dir.resolve( "orders.json" );
        // Only the second order has the key note, with a null value, and it is not requested
        // below.
        Files.writeString( file, "{\"orders\":[{\"id\":1,\"customer\":\"Alice\",\"paid\":true},{\"id\":2,\"customer\":\"Bob\",\"paid\":false,\"note\":null}]}" );
        JsonDataFactory factory = new JsonDataFactory();
        Datasource ds = datasource( file.toString(), null );
        List<Object[]> rows = rows( factory, ds, "json.orders", "id", "customer", "paid" );
        assertEquals( 2, rows.size() );
        // The JSON number 2 comes back as the Double 2.0.
        assertEquals( Arrays.asList( 2.0, "Bob", Boolean.FALSE ), Arrays.asList( rows.get( 1 ) ) );
        // getColumns takes the prefix "json" and the name "orders" apart, while rows used the
        // joined name "json.orders".
        List<ColumnInfo> columns = factory.getColumns( ds, null, "json", "orders", 0 );
        // The column list holds note as well, which appears only in the second object, so later
        // objects add columns.
        assertEquals( "[id:6, customer:11, paid:8, note:11]", columns.toString() );
    }

    @Test
    public void xmlAttributesAndElementsBecomeColumns() throws Exception
    {
        Path file = dir.resolve( "people.xml" );
        // The second person has no born element, and its name holds the escaped ampersand.
        Files.writeString( file, "<?xml version=\"1.0\"?>\n<staff>\n <person id=\"7\"><name>Carol</name><born>1990-04-01</born></person>\n"
                        + " <person id=\"8\"><name>Dan &amp; Eve</name></person>\n</staff>" );
        List<Object[]> rows = rows( new XmlDataFactory(), datasource( file.toString(), null ), "staff.person", "id", "name", "born" );
        assertEquals( 2, rows.size() );
        // The attribute "7" is read as 7.0, the born text as a java.sql.Date, and &amp; comes back
        // as a plain &.
        assertEquals( Arrays.asList( 7.0, "Carol", java.sql.Date.valueOf( "1990-04-01" ) ), Arrays.asList( rows.get( 0 ) ) );
        // a child missing in an occurrence reads as null, not as the value of the previous one
        assertEquals( Arrays.asList( 8.0, "Dan & Eve", null ), Arrays.asList( rows.get( 1 ) ) );
    }

    @Test
    public void urlSourceSendsBasicAuthentication() throws Exception
    {
        AtomicReference<String> authorization = new AtomicReference<>();
        // Port 0 lets the system pick a free port, and the server listens on the loopback address
        // only.
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/data.json", exchange -> {
            // Keeps the Authorization header of the last request, for the check at the end.
            authorization.set( exchange.getRequestHeaders().getFirst( "Authorization" ) );
            byte[] body = "[{\"name\":\"x\",\"n\":\"1\"},{\"name\":\"y\",\"n\":\"2\"}]".getBytes( StandardCharsets.UTF_8 );
            exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=utf-8" );
            exchange.sendResponseHeaders( 200, body.length );
            try( OutputStream out = exchange.getResponseBody() )
            {
                out.write( body );
            }
        } );
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.json";
            Datasource ds = datasource( url, "{\"type\":\"basic\",\"username\":\"u\",\"password\":\"p\"}" );
            // A JSON document whose top level is an array gives the table "json.array".
            List<Object[]> rows = rows( new JsonDataFactory(), ds, "json.array", "name", "n" );
            assertEquals( 2, rows.size() );
            // quoted JSON values stay strings even if they look like numbers
            assertEquals( Arrays.asList( "y", "2" ), Arrays.asList( rows.get( 1 ) ) );
            // The server must have received this exact Basic value, so the factory sent the
            // username and password from the auth property.
            assertEquals( "Basic dTpw", authorization.get() );
        }
        finally
        {
            // Stops the server without waiting, even when an assertion above failed.
            server.stop( 0 );
        }
    }

    @Test
    public void missingFileAndUnknownTableAreReportErrors() throws Exception
    {
        Path file = dir.resolve( "a.json" );
        Files.writeString( file, "{\"t\":[{\"a\":1}]}" );
        JsonDataFactory factory = new JsonDataFactory();
        // The table name "nothing" does not exist in the file.
        assertThrows( ReportException.class, () -> factory.getColumns( datasource( file.toString(), null ), null, "json", "nothing", 0 ) );
        // The name "t" exists, but "other" is not the prefix of a JSON source.
        assertThrows( ReportException.class, () -> factory.getColumns( datasource( file.toString(), null ), null, "other", "t", 0 ) );
        // An empty file name must fail already when the tables are listed.
        assertThrows( ReportException.class, () -> factory.getTableSourceInfos( datasource( "", null ), null ) );
        // The right prefix and table name give columns, so the failures above come from the names
        // and not from the file.
        assertFalse( factory.getColumns( datasource( file.toString(), null ), null, "json", "t", 0 ).isEmpty() );
    }
}
