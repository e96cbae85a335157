/*
 * Starts one in-memory LDAP directory that all tests in the class share, fills it with a domain,
 * an organizational unit and two person entries, and lets each test point an LDAP data source at
 * it. The tests run an LdapDataFactory against that server to list tables, read columns, read rows
 * and fail a bind. The server's access log feeds the shared OPEN set of connection ids, so a test
 * can clear it and then expect it to drain to empty once every factory call has disconnected.
 * startServer must run before any test, because datasource reads the listen port from the static
 * server.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.LdapDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * LDAP entries as table rows, read from an in-memory LDAP server.
 */
public class LdapDataFactoryTest
{
    /**
     * Set once in startServer and shut down in stopServer; every test and datasource reads its
     * listen port.
     */
    private static InMemoryDirectoryServer server;

    /**
     * The connections that the server has open, counted from its access log.
     */
    private static final Set<String> OPEN = ConcurrentHashMap.newKeySet();

    @BeforeAll
    public static void startServer() throws Exception
    {
        // dc=empty,dc=com is a naming context without an entry, so listing it fails
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( "dc=example,dc=com", "dc=empty,dc=com" );
        // The only bind DN and password the server accepts besides its own, so datasource("wrong")
        // fails the bind.
        config.addAdditionalBindCredentials( "cn=admin", "secret" );
        // With no schema the server does not check entries against object class or attribute
        // definitions.
        config.setSchema( null );
        // Counts connections from the access log rather than from the factory, so a connection the
        // factory forgets to close stays in OPEN.
        config.setAccessLogHandler( new Handler()
        {
            @Override
            public void publish( LogRecord record )
            {
                // For a message holding "] CONNECT conn=3", group 1 is CONNECT and group 2 is
                // "conn=3", which is added to OPEN; the pattern is compiled again for each record.
                Matcher m = Pattern.compile( "] (CONNECT|DISCONNECT) (conn=\\d+)" ).matcher( record.getMessage() );
                if( m.find() && m.group( 1 ).equals( "CONNECT" ) )
                {
                    OPEN.add( m.group( 2 ) );
                }
                else if( m.find( 0 ) )
                {
                    // Reached when the first find matched a DISCONNECT: find(0) resets the matcher
                    // and scans again from the start, so group 2 holds that id; a message with
                    // neither word fails both finds and leaves OPEN unchanged.
                    OPEN.remove( m.group( 2 ) );
                }
            }

            // The handler holds no buffer or resource, so flush and close have nothing to do.
            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        } );
        server = new InMemoryDirectoryServer( config );
        // The parent entries are added first, since the in-memory server rejects an entry whose
        // parent does not exist.
        server.add( "dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example" );
        server.add( "dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people" );
        server.add( "dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice A", "sn: A",
                    "mail: alice@example.com" );
        // This entry has two mail values, which entriesBecomeRows expects to read back as null.
        server.add( "dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob B", "sn: B",
                    "mail: bob@example.com", "mail: b@example.com" );
        // Only after this does getListenPort give the port that datasource puts into the URL.
        server.startListening();
    }

    @AfterAll
    public static void stopServer()
    {
        // Passing true also closes client connections that are still open.
        server.shutDown( true );
    }

    /**
     * Each call builds a new Engine and an "ldap" data source whose URL carries the listen port
     * and the base DN dc=example,dc=com, binding as cn=admin with the given password.
     */
    private static Datasource datasource( String password )
    {
        DataSourceConfiguration cfg = new DataSourceConfiguration( "ldap" );
        cfg.addProperty( "ldapurl", "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com" );
        cfg.addProperty( "user", "cn=admin" );
        cfg.addProperty( "password", password );
        return new Datasource( new Engine(), cfg );
    }

    @Test
    public void entriesBecomeRows() throws Exception
    {
        LdapDataFactory factory = new LdapDataFactory();
        Datasource ds = datasource( "secret" );
        // The table names are relative to the base DN of the URL, so the unit is listed as
        // "ou=people".
        Map<String, TableSourceInfo> tables = factory.getTableSourceInfos( ds, null );
        assertTrue( tables.containsKey( "ou=people" ), "tables: " + tables.keySet() );

        TableSource ts = ds.createTableSource( "ou=people" );
        Map<String, String> mailByUid = new TreeMap<>();
        // try-with-resources closes the TableData after the rows are read.
        try( TableData data = factory.getTableSourceData( ts, Arrays.asList( ts.createDatabaseField( "uid" ), ts.createDatabaseField( "cn" ),
                                                                               ts.createDatabaseField( "mail" ) ) ) )
        {
            ResultSet rs = data.getData();
            while( rs.next() )
            {
                // The key joins uid and cn with a slash; TreeMap sorts the keys, so toString lists
                // alice before bob whatever order the server returns.
                mailByUid.put( rs.getString( "uid" ) + "/" + rs.getString( "cn" ), rs.getString( "mail" ) );
            }
        }
        // a multi-valued attribute gives no single cell value
        assertEquals( "{alice/Alice A=alice@example.com, bob/Bob B=null}", mailByUid.toString() );
    }

    @Test
    public void columnsComeFromTheFirstEntry() throws Exception
    {
        // Only the string form of the column list is checked, and it must hold "uid:11".
        List<?> columns = new LdapDataFactory().getColumns( datasource( "secret" ), null, null, "ou=people", TableSourceInfo.TYPE_TABLE );
        assertTrue( columns.toString().contains( "uid:11" ), columns.toString() );
    }

    @Test
    public void anUnreadableNamingContextLeavesTheOthersListed() throws Exception
    {
        Datasource ds = datasource( "secret" );
        // Replacing ldapurl with one without a base DN makes the factory go through the naming
        // contexts, so the entry-less dc=empty,dc=com fails to list while dc=example,dc=com must
        // still give its unit.
        ds.getDataSourceConfiguration().addProperty( "ldapurl", "ldap://127.0.0.1:" + server.getListenPort() );
        Map<String, TableSourceInfo> tables = new LdapDataFactory().getTableSourceInfos( ds, null );
        assertTrue( tables.keySet().toString().contains( "ou=people" ), "tables: " + tables.keySet() );
    }

    @Test
    public void everyCallClosesItsConnection() throws Exception
    {
        OPEN.clear(); // only the connections of this test
        LdapDataFactory factory = new LdapDataFactory();
        Datasource ds = datasource( "secret" );
        factory.getTableSourceInfos( ds, null );
        factory.getColumns( ds, null, null, "ou=people", TableSourceInfo.TYPE_TABLE );
        TableSource ts = ds.createTableSource( "ou=people" );
        // The data is closed at once, so its connection must be gone as well as those of the two
        // calls above.
        factory.getTableSourceData( ts, Arrays.asList( ts.createDatabaseField( "uid" ) ) ).close();
        // Polls at most 50 times 100 ms, about 5 seconds, and stops as soon as OPEN is empty.
        for( int i = 0; i < 50 && !OPEN.isEmpty(); i++ )
        {
            Thread.sleep( 100 ); // the server logs a closed connection asynchronously
        }
        assertEquals( Set.of(), OPEN );
    }

    @Test
    public void wrongPasswordIsAReportError()
    {
        // The bind with a password the server does not know must reach the caller as a
        // ReportException, not as an LDAP exception.
        assertThrows( ReportException.class, () -> new LdapDataFactory().getTableSourceInfos( datasource( "wrong" ), null ) );
    }
}
