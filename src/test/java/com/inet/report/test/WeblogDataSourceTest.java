/*
 * Exercises DatabaseWeblog, the factory that turns the files of a folder into report tables. It
 * runs once on a temporary file-system folder and once on a drive folder. Each test builds a
 * Datasource whose "path" property names the folder and asks the factory for the table names. It
 * then reads each table through the rows helper, which flattens every result row into its values
 * joined by "|".
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.TableData;
import com.inet.report.database.weblog.DatabaseWeblog;
import com.inet.report.plugins.drive.DriveReportPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Log files and CSV files of a folder, or of a drive folder, as tables.
 */
public class WeblogDataSourceTest
{
    /**
     * JUnit injects a new empty directory for each test and deletes it afterwards, so the file
     * names written below cannot clash between tests.
     */
    @TempDir
    Path dir;

    @BeforeAll
    public static void startHost()
    {
        // the data source checks once, when it is loaded, whether the drive is there
        TestHost.port();
    }

    /**
     * Builds a data source named "logs" whose only property "path" is either a file-system folder
     * or "drive:" followed by a drive path, as the two tests use it.
     */
    private static Datasource datasource( String path )
    {
        DataSourceConfiguration cfg = new DataSourceConfiguration( "logs" );
        cfg.addProperty( "path", path );
        return new Datasource( new Engine(), cfg );
    }

    /**
     * Reads a whole table and returns one string per row, with the column values in column order;
     * a null value shows as "null" because StringBuilder appends it as text.
     */
    private static List<String> rows( DatabaseWeblog factory, Datasource ds, String table ) throws Exception
    {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the TableData even when a read or an assertion fails.
        try( TableData data = factory.getTableSourceData( ds.createTableSource( table ) ) )
        {
            ResultSet rs = data.getData();
            int columns = rs.getMetaData().getColumnCount();
            while( rs.next() )
            {
                StringBuilder row = new StringBuilder();
                // JDBC columns count from 1, so the loop runs from 1 to columns; the separator
                // goes before every value but the first, e.g. "North" and 1.5 give "North|1.5".
                for( int i = 1; i <= columns; i++ )
                {
                    row.append( i > 1 ? "|" : "" ).append( rs.getObject( i ) );
                }
                rows.add( row.toString() );
            }
        }
        return rows;
    }

    @Test
    public void folderFilesBecomeTables() throws Exception
    {
        Files.writeString( dir.resolve( "access.log" ), "10.0.0.1 GET /index.html 200\n10.0.0.2 POST /login 302\n" );
        Files.writeString( dir.resolve( "sales.csv" ), "region;amount\nNorth;1.5\nSouth;2\n" );
        // A rotated log name: the assertions below expect it neither as a table of its own nor
        // with its line among the rows of access.
        Files.writeString( dir.resolve( "access.1.log" ), "rotated\n" );
        DatabaseWeblog factory = new DatabaseWeblog();
        Datasource ds = datasource( dir.toString() );
        // The key set goes through a TreeSet so the check does not depend on the map's order; the
        // .log name loses its extension while the .csv name keeps it.
        assertEquals( "[access, sales.csv]", new TreeSet<>( factory.getTableSourceInfos( ds, null ).keySet() ).toString() );

        TableSource access = ds.createTableSource( "access" );
        // Each entry pairs a column name with a type number; the test expects four columns for
        // lines of four space-separated fields.
        assertEquals( "[IP:11, String:11, String2:11, Number:6]", factory.getColumns( access ).toString() );
        assertEquals( List.of( "10.0.0.1|GET|/index.html|200", "10.0.0.2|POST|/login|302" ), rows( factory, ds, "access" ) );
        // The first CSV line is the header and the semicolon separates the fields, so the table
        // has two rows, not three.
        assertEquals( List.of( "North|1.5", "South|2" ), rows( factory, ds, "sales.csv" ) );
        assertThrows( ReportException.class, () -> factory.getTableSourceData( ds.createTableSource( "missing" ) ) );
    }

    @Test
    public void driveFolderIsASource() throws Exception
    {
        // A name unique to each run, so a folder left in alice's home by an earlier run cannot be
        // picked up again.
        String name = "weblog-" + System.nanoTime();
        // The scope makes alice the user of this thread until it closes, so the folder is created
        // in her home and read with her rights.
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            DriveEntry folder = TestHost.home().getFeature( Folder.class ).createChild( name );
            // reading a drive folder needs the drive permission "execute" of the report part
            folder.getFeature( Permissions.class ).addPermissions( TestHost.user( "alice" ), false,
                                                                   new Permission( DriveReportPermissionChecker.EXECUTE.getPermissionTypeName(), Boolean.TRUE ) );
            folder.getFeature( Folder.class ).createChild( new DataEntry( "visits.log", new ByteArrayInputStream(
                            "2024-01-05 10:00:00 alice\n2024-01-05 11:30:00 bob\n".getBytes( StandardCharsets.UTF_8 ) ) ) );
            DatabaseWeblog factory = new DatabaseWeblog();
            Datasource ds = datasource( "drive:" + folder.getPath() );
            assertEquals( "[visits]", factory.getTableSourceInfos( ds, null ).keySet().toString() );
            // Each line is split at spaces into date, time and name columns, and the table takes
            // the file name without .log.
            assertEquals( List.of( "2024-01-05|10:00:00|alice", "2024-01-05|11:30:00|bob" ), rows( factory, ds, "visits" ) );
        }
    }
}
