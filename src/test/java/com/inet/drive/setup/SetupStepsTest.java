/*
 * Runs each setup step as the setup wizard does: find the registered SetupStep by type, require
 * pending tasks, build its configuration from an empty storage, then execute. Before that, the
 * tests put the old data in place: rows in a MariaDB repository, a temporary folder repository, or
 * drive folders whose metadata is rewritten in the persistence. Afterwards, read() shows what each
 * user sees through the drive. The last test copies the whole data folder, rewrites it into the
 * old layout and starts a separate JVM with RootIdProbe on it, then checks the probe's printed
 * user:path=content lines. All tests share one test host and its users, so names they create carry
 * nanoTime suffixes.
 */
package com.inet.drive.setup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.HostSettings;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.drive.TestHost;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.server.persistence.DrivePersistenceUtils;
import com.inet.drive.setup.repository.RepositoryManager;
import com.inet.id.GUID;
import com.inet.lib.json.Bon;
import com.inet.lib.util.Encryption;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The setup steps as the setup wizard runs them: the registered step, its configuration, then execute.
 */
public class SetupStepsTest
{
    /** The MariaDB that .ci/mariadb.sh starts. */
    static final String DB_URL = System.getProperty( "drive.test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/drivetest" );

    static void runStep( Class<?> type ) throws Exception
    {
        TestHost.port();
        // Optional.get() fails the test when no step of the given type is registered.
        runStep( ServerPluginManager.getInstance().get( SetupStep.class ).stream().filter( type::isInstance ).findFirst().get() );
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    static void runStep( SetupStep step ) throws Exception
    {
        // The step key is the failure message, so a step with nothing pending fails here, before
        // execute.
        assertTrue( step.hasPendingTasks(), step.stepKey().key() );
        // The configuration comes from a fresh, empty storage with null for the other arguments;
        // the raw SetupStep type is why the unchecked warnings are suppressed.
        StepConfiguration config = step.updateConfiguration( new StepConfigurationStorage(), null, null, null );
        step.execute( config, new HashMap<>() );
    }

    static String read( String user, String path ) throws Exception
    {
        // Resolving inside the user's scope applies that user's view and permissions to the path.
        try( UserAccountScope scope = TestHost.as( user ) )
        {
            Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).getChildren(); // the first listing creates the user's home
            DriveEntry entry = Drive.getInstance().resolve( path );
            // A path the user can't resolve yields null, which lets the tests assert that a file
            // is hidden from someone.
            if( entry == null )
            {
                return null;
            }
            try( InputStream in = entry.getFeature( Content.class ).getInputStream() )
            {
                return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
    }

    @Test
    public void sampleDashboardIsSavedAtTheStart()
    {
        TestHost.port();
        DashboardDefinition sample = DashboardManager.getInstance().get( SampleDashboardStep.sampleDashboardID );
        assertNotNull( sample );
        // The sample dashboard is expected to hold seven widgets.
        assertEquals( 7, sample.getWidgets().size() );
        // The admin group's hash must map to TRUE in the editors, so administrators may edit the
        // sample.
        assertEquals( Boolean.TRUE, sample.getEditableBy().get( Hash.forGroup( UsersAndGroups.GROUPID_ADMIN ) ) );
    }

    /**
     * A repository with a shared folder that bob may read and write, and alice's own folder users/_xyz/&lt;id&gt;.
     */
    @Test
    public void repositoryMigrationFromMariaDb() throws Exception
    {
        // getDriver throws SQLException when no registered driver accepts the URL, and that
        // exception fails the test.
        DriverManager.getDriver( DB_URL ); // the driver must be there; only a missing server skips the test
        Connection db;
        try
        {
            db = DriverManager.getConnection( DB_URL, "drive", "drive" );
        }
        catch( SQLException e )
        {
            // assumeTrue(false) aborts the test as skipped; the return is there because db would
            // otherwise be unassigned below.
            Assumptions.assumeTrue( false, "no MariaDB at " + DB_URL + ": " + e.getMessage() );
            return;
        }
        String alice = TestHost.user( "alice" ).toString();
        // The connection declared outside is closed by this try, so the setup rows are complete
        // before the step opens its own connection.
        try( db; Statement st = db.createStatement() )
        {
            for( String table : List.of( "TBLFOLDER", "TBLRESOURCE", "TBLTAG", "TBLPERMISSION" ) )
            {
                // Old tables from an earlier run are dropped, so the repository creates them fresh
                // and the root gets row 1.
                st.execute( "DROP TABLE IF EXISTS " + table );
            }
            // Path-list entry: URL;user;encoded password;driver class;true. assertMigrated later
            // expects the trailing true to have become false.
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(),
                DB_URL + ";drive;" + Encryption.encodePassword( "drive" ) + ";org.mariadb.jdbc.Driver;true" );
            // Setting the path list first is what makes the repository manager open this database
            // here.
            assertNotNull( RepositoryManager.getInstance().getCurrent().getRootFolder() ); // creates the tables and the root row 1
            folder( db, 2, 1, "DbReports" );
            resource( db, 1, 2, "sales.rpt", "db sales" );
            folder( db, 3, 1, "users" );
            // The tree is 1 root, then 2 DbReports with sales.rpt, then 3 users, then 4 "_" plus
            // the first three characters of alice's id, then 5 alice's id with mine-db.rpt. For an
            // id starting "abc", that gives users/_abc/<id>.
            folder( db, 4, 3, "_" + alice.substring( 0, 3 ) );
            folder( db, 5, 4, alice );
            resource( db, 2, 5, "mine-db.rpt", "alice db" );
            try( PreparedStatement pr = db.prepareStatement( "INSERT INTO TBLPERMISSION(FOLDERID,PERMISSIONDATA) VALUES (?,?)" ) )
            {
                pr.setInt( 1, 2 );
                // The JSON grants bob, keyed by his user id, the value 6 on folder 2.
                pr.setBytes( 2, ( "{\"users\":{\"" + TestHost.user( "bob" ) + "\":6}}" ).getBytes( StandardCharsets.UTF_8 ) );
                pr.executeUpdate();
            }
        }
        runStep( DriveRepositoryMigrationStep.class );
        assertMigrated( "/DbReports/sales.rpt", "db sales", "/Home/mine-db.rpt", "alice db" );
    }

    static void folder( Connection db, int id, int parent, String name ) throws SQLException
    {
        try( PreparedStatement pr = db.prepareStatement( "INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)" ) )
        {
            pr.setInt( 1, id );
            pr.setInt( 2, parent );
            // Names go in as UTF-8 bytes, as the binary columns take them.
            pr.setBytes( 3, name.getBytes( StandardCharsets.UTF_8 ) );
            pr.executeUpdate();
        }
    }

    static void resource( Connection db, int id, int folder, String name, String data ) throws SQLException
    {
        try( PreparedStatement pr = db.prepareStatement( "INSERT INTO TBLRESOURCE(RESOURCEID,FOLDERID,NAME,DATA,FILESIZE,CREATED,LASTMODIFIED) VALUES (?,?,?,?,?,?,?)" ) )
        {
            byte[] bytes = data.getBytes( StandardCharsets.UTF_8 );
            pr.setInt( 1, id );
            pr.setInt( 2, folder );
            pr.setBytes( 3, name.getBytes( StandardCharsets.UTF_8 ) );
            pr.setBytes( 4, bytes );
            // FILESIZE is the byte length: "db sales" stores 8.
            pr.setInt( 5, bytes.length );
            pr.setTimestamp( 6, new Timestamp( System.currentTimeMillis() ) );
            pr.setTimestamp( 7, new Timestamp( System.currentTimeMillis() ) );
            pr.executeUpdate();
        }
    }

    /**
     * The shared file is in the drive with the folder permissions (bob reads it, alice not), alice's own file in her home,
     * and the repository is no longer active.
     */
    static void assertMigrated( String sharedFile, String sharedText, String homeFile, String homeText ) throws Exception
    {
        // Admin reads the shared file and bob reads it through the folder grant, but alice,
        // without a grant, gets null.
        assertEquals( sharedText, read( "admin", sharedFile ) );
        assertEquals( sharedText, read( "bob", sharedFile ) );
        assertNull( read( "alice", sharedFile ) );
        // Alice's file from users/_xxx/<id> must land in her own Home, where bob can't reach it.
        assertEquals( homeText, read( "alice", homeFile ) );
        assertNull( read( "bob", homeFile ) );
        // After the step, no repository is current and the path-list entry has been switched to
        // end in ";false".
        assertNull( RepositoryManager.getInstance().getCurrent() );
        assertTrue( ConfigurationManager.getInstance().getCurrent().get( ConfigKey.CCREPOSITORY_PATHLIST.getKey() ).endsWith( ";false" ) );
    }

    /**
     * @return a repository folder with LocalReports/sales.rpt that bob may read and alice's own file mine-local.rpt
     */
    static Path localRepository() throws Exception
    {
        String alice = TestHost.user( "alice" ).toString();
        Path repo = Files.createTempDirectory( "repository" );
        Path shared = Files.createDirectories( repo.resolve( "LocalReports" ) );
        Files.writeString( shared.resolve( "sales.rpt" ), "local sales" );
        // The permission file inside the folder grants bob the value 4, the local counterpart of
        // the database's TBLPERMISSION row.
        Files.writeString( shared.resolve( ".inet.permissions" ), "{\"users\":{\"" + TestHost.user( "bob" ) + "\":4}}" );
        // The same users/_<first three characters>/<id> layout as the database tree.
        Path home = Files.createDirectories( repo.resolve( "users" ).resolve( "_" + alice.substring( 0, 3 ) ).resolve( alice ) );
        Files.writeString( home.resolve( "mine-local.rpt" ), "alice local" );
        return repo;
    }

    @Test
    public void repositoryMigrationFromALocalFolder() throws Exception
    {
        Path repo = localRepository();
        // A local repository is given as the folder's URI followed by ";true".
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.CCREPOSITORY_PATHLIST.getKey(), repo.toUri() + ";true" );

        runStep( DriveRepositoryMigrationStep.class );
        assertMigrated( "/LocalReports/sales.rpt", "local sales", "/Home/mine-local.rpt", "alice local" );
    }

    @Test
    public void homeFolderMigrationMovesALegacyHomeFolderIntoTheMap() throws Exception
    {
        TestHost.port();
        UserManager users = UserManager.getInstance();
        String erinName = "erin" + System.nanoTime();
        UserAccount erin = users.createUserAccount( erinName, "erin", null, UserAccountType.Standard, Set.of( "drive" ), List.of() );
        String aliceHome;
        String legacyId;
        String fileId;
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).getChildren();
            // Alice's current home id is kept to prove that the step leaves an existing mapping
            // untouched.
            aliceHome = DriveUtils.getHomeFolderID( users.getCurrentUserAccount() );
        }
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            // a folder of the old layout: a root folder that names its owner
            DriveEntry legacy = Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).createChild( "legacy-" + System.nanoTime() );
            // The file id is kept so that bob can later be checked to be unable to resolve the
            // file by id.
            fileId = legacy.getFeature( Folder.class ).createChild( new DataEntry( "legacy.txt", new ByteArrayInputStream( "erin's old file".getBytes( StandardCharsets.UTF_8 ) ) ) ).getID();
            legacyId = legacy.getID();
        }
        // The metadata is edited directly in the persistence, so the folder carries erin's id in
        // HOMEFOLDER as a root folder of the old layout does.
        PersistenceEntry metaEntry = Persistence.getRecoveryEnabledInstance().resolve( DrivePersistenceUtils.getDrivePath( legacyId ) + "/.metadata" );
        Map<String, Object> meta = DrivePersistenceUtils.readMetaData( metaEntry );
        meta.put( MetaData.HOMEFOLDER.getKey(), erin.getID() );
        DrivePersistenceUtils.writeMetaData( metaEntry, meta );

        runStep( DriveHomefolderMigrationStep.class );
        // The step must map erin to the legacy folder and drop it from the root's id set.
        assertEquals( legacyId, DriveUtils.getHomeFolderID( users.getUserAccount( erin.getID() ) ) );
        assertEquals( aliceHome, DriveUtils.getHomeFolderID( users.getUserAccount( TestHost.user( "alice" ) ) ) );
        assertFalse( DrivePersistenceUtils.readIdSet( DrivePersistenceUtils.getDriveRootFolderEntry() ).contains( legacyId ) );
        // erin finds the folder as her Home, as the running program lists it for her, and it stays her home folder
        assertEquals( "erin's old file", read( erinName, "/Home/legacy.txt" ) );
        // Resolving by the file's id as bob must give nothing, so the move doesn't expose erin's
        // file to others.
        assertNull( read( "bob", fileId ) );
        assertEquals( legacyId, DriveUtils.getHomeFolderID( users.getUserAccount( erin.getID() ) ) );
    }

    @Test
    public void homeFolderMigrationKeepsTheAccountFieldWhenItFails() throws Exception
    {
        TestHost.port();
        UserManager users = UserManager.getInstance();
        UserAccount fred = users.createUserAccount( "fred" + System.nanoTime(), "fred", null, UserAccountType.Standard, Set.of( "drive" ), List.of() );
        // A random GUID as the old home value, matching no folder.
        String oldHome = GUID.generateNew().toString();
        MutableUserData data = new MutableUserData();
        data.put( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER, oldHome );
        users.updateUserData( fred.getID(), data );
        String brokenId;
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            brokenId = Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).createChild( "broken-" + System.nanoTime() ).getID();
        }
        // a root folder whose metadata cannot be read makes the step fail before it writes the map
        PersistenceEntry metaEntry = Persistence.getRecoveryEnabledInstance().resolve( DrivePersistenceUtils.getDrivePath( brokenId ) + "/.metadata" );
        Map<String, Object> meta = DrivePersistenceUtils.readMetaData( metaEntry );
        // A copy, so the unchanged map can be written back in finally; a HashMap also accepts the
        // null value that Map.of would reject.
        Map<String, Object> broken = new HashMap<>( meta );
        broken.put( "broken", null );
        DrivePersistenceUtils.writeMetaData( metaEntry, broken );
        try
        {
            DriveHomefolderMigrationStep step = ServerPluginManager.getInstance().get( SetupStep.class ).stream().filter( DriveHomefolderMigrationStep.class::isInstance )
                .map( DriveHomefolderMigrationStep.class::cast ).findFirst().get();
            // Called directly rather than through runStep, so there is no pending-task assertion
            // before it.
            step.migrateHomefolders( null, new HashMap<>() );
        }
        finally
        {
            // Restored in finally, so later tests and runs read this folder's metadata normally.
            DrivePersistenceUtils.writeMetaData( metaEntry, meta );
        }
        // The user field must still hold the random id, so a later run has something to migrate.
        assertEquals( oldHome, users.getUserAccount( fred.getID() ).getValue( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER ), "the failed run must leave the home folder to migrate" );
        // The field is cleared after the check, so fred leaves no home folder to migrate for other
        // tests.
        data.put( DriveUtils.USERFIELD_DRIVE_HOMEFOLDER, null );
        users.updateUserData( fred.getID(), data );
    }

    @Test
    public void mountPermissionStepGivesDriveUsersTheMountPermission() throws Exception
    {
        TestHost.port();
        UserManager users = UserManager.getInstance();
        GUID frank = users.createUserAccount( "frank" + System.nanoTime(), "frank", null, UserAccountType.Standard, Set.of( "drive" ), List.of() ).getID();
        // gina is created with an empty set where frank has "drive", and she must not receive the
        // mount permission.
        GUID gina = users.createUserAccount( "gina" + System.nanoTime(), "gina", null, UserAccountType.Standard, Set.of(), List.of() ).getID();
        // it ran at the start; the step of the next start
        runStep( new DriveMountPermissionUpdateStep() );
        assertTrue( users.getUserAccount( frank ).getPermissions().contains( DrivePermission.DRIVE_MOUNT_PERMISSION ) );
        assertFalse( users.getUserAccount( gina ).getPermissions().contains( DrivePermission.DRIVE_MOUNT_PERMISSION ) );
    }

    /**
     * A data folder of the old layout (the root "RootID" instead of "Drive", a root folder that names erin as its owner), made
     * from a copy of this program's data folder, is started in its own process with a repository to migrate: the root-ID,
     * repository and home-folder migrations run together at the start and bring every file to its users.
     */
    @Test
    public void pendingMigrationsRunTogetherAtTheStart() throws Exception
    {
        // split("/") gives "", "Home", "rootid-<n>", "old.txt", so index 2 is the folder name.
        String path = "/Home/rootid-" + System.nanoTime() + "/old.txt";
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            Drive drive = Drive.getInstance();
            drive.resolve( "/" ).getFeature( Folder.class ).getChildren();
            DriveEntry folder = drive.resolve( "/Home" ).getFeature( Folder.class ).createChild( path.split( "/" )[2] );
            folder.getFeature( Folder.class ).createChild( new DataEntry( "old.txt", new ByteArrayInputStream( "old root".getBytes( StandardCharsets.UTF_8 ) ) ) );
        }
        String erin = "erin" + System.nanoTime();
        GUID erinId = UserManager.getInstance().createUserAccount( erin, erin, null, UserAccountType.Standard, Set.of( "drive" ), List.of() ).getID();
        String legacyId;
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            DriveEntry legacy = Drive.getInstance().resolve( "/" ).getFeature( Folder.class ).createChild( "legacy-" + System.nanoTime() );
            legacy.getFeature( Folder.class ).createChild( new DataEntry( "legacy.txt", new ByteArrayInputStream( "erin's old file".getBytes( StandardCharsets.UTF_8 ) ) ) );
            legacyId = legacy.getID();
        }
        Path copy = Files.createTempDirectory( "drive-old" );
        Path data = HostSettings.dataDir();
        try( Stream<Path> files = Files.walk( data ) )
        {
            // Entries whose path contains "#tmp" are left out of the copy.
            for( Path file : files.filter( f -> !f.toString().contains( "#tmp" ) ).toList() )
            {
                // The relative path is turned into a string, so it resolves against the copy's
                // folder.
                Path target = copy.resolve( data.relativize( file ).toString() );
                if( Files.isDirectory( file ) )
                {
                    Files.createDirectories( target );
                }
                else
                {
                    try
                    {
                        Files.copy( file, target );
                    }
                    catch( java.nio.file.NoSuchFileException e )
                    {
                        // an upload's temporary entry that the drive removed meanwhile
                    }
                }
            }
        }
        // the old layout: the root is stored as "RootID" and its children name it as their parent
        Path drives = copy.resolve( "persistence/drive" );
        // Files.move doesn't create missing parent folders, so "Ro" is made first.
        Files.createDirectories( drives.resolve( "Ro" ) );
        Files.move( drives.resolve( "Dr/ive" ), drives.resolve( "Ro/otID" ) );
        try( Stream<Path> files = Files.walk( drives ) )
        {
            // Only the #value files inside .metadata folders are rewritten.
            for( Path value : files.filter( f -> f.getFileName().toString().equals( "#value" ) && f.getParent().getFileName().toString().equals( ".metadata" ) ).toList() )
            {
                // Decoded from Bon's binary form into a HashMap so that keys can be changed.
                Map<String, Object> meta = new HashMap<>( new Bon().fromBinary( Files.readAllBytes( value ), Map.class ) );
                // Only direct children of the root are re-parented to "RootID"; of these, the
                // legacy folder also gets erin as HOMEFOLDER.
                if( "Drive".equals( meta.get( MetaData.PARENT_ID.getKey() ) ) )
                {
                    meta.put( MetaData.PARENT_ID.getKey(), "RootID" );
                    if( legacyId.equals( meta.get( MetaData.ID.getKey() ) ) )
                    {
                        meta.put( MetaData.HOMEFOLDER.getKey(), erinId );
                    }
                    Files.write( value, new Bon().toBinary( meta ) );
                }
            }
        }

        // A new JVM with the same class path, the data folder pointing at the copy, and the local
        // repository passed as a system property; each argument is a user:path for the probe to
        // read.
        Process process = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp", System.getProperty( "java.class.path" ),
                                              "-Ddrive.data.dir=" + copy, "-D" + ConfigKey.CCREPOSITORY_PATHLIST.getKey() + "=" + localRepository().toUri() + ";true",
                                              RootIdProbe.class.getName(), "alice:" + path, "admin:/LocalReports/sales.rpt", "bob:/LocalReports/sales.rpt",
                                              "alice:/LocalReports/sales.rpt", "alice:/Home/mine-local.rpt", erin + ":/Home/legacy.txt" ).redirectErrorStream( true ).start();
        // The output is read to the end before waitFor, so a full pipe can't stall the child;
        // stderr is merged into it, so errors appear in the assertion messages.
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( process.waitFor( 60, TimeUnit.SECONDS ) );
        assertTrue( output.contains( "alice:" + path + "=old root" ), output );
        assertTrue( output.contains( "admin:/LocalReports/sales.rpt=local sales" ), output );
        assertTrue( output.contains( "bob:/LocalReports/sales.rpt=local sales" ), output );
        // Alice has no grant on LocalReports, so the probe prints <missing> for her.
        assertTrue( output.contains( "alice:/LocalReports/sales.rpt=<missing>" ), output );
        assertTrue( output.contains( "alice:/Home/mine-local.rpt=alice local" ), output );
        assertTrue( output.contains( erin + ":/Home/legacy.txt=erin's old file" ), output );
        // After the root-ID migration, the "RootID" entry must be gone from the copy.
        assertFalse( Files.exists( drives.resolve( "Ro/otID" ) ) );
    }
}
