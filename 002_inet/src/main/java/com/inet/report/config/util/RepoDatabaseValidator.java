package com.inet.report.config.util;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.Encryption;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Validates Database Settings for the Cluster Node Repository.
 */
public class RepoDatabaseValidator
{
    /**
     * Delimiter between the JDBC URL, the user, the encrypted password and the
     * driver class in the combined settings string.
     */
    public static final String JDBC_INFO_DELIMITER = ";";

    private String user = "";

    private String password = "";

    private String jdbcUrl = "";

    private String driverClass = "";

    private final String invalidMessage;

    /**
     * Creates a new instance of
     * <code>RepoDatabaseValidator</code>.
     *
     * @param jdbcURL jdbc url to check
     * @param invalidMessage the message returned by {@link #validateSettings()}
     * in case of invalid settings
     */
    public RepoDatabaseValidator( URI jdbcURL, String invalidMessage )
    {
        this.invalidMessage = invalidMessage;
        String value = jdbcURL.toString();
        String jdbcUrlPart;
        for( int i = 3; i > 0; i-- )
        {
            int start = value.lastIndexOf( JDBC_INFO_DELIMITER );
            if( start != -1 )
            {
                jdbcUrlPart = value.substring( start + 1 );
                value = value.substring( 0, start );
                // Only the third split sets jdbcUrl, so with fewer than three delimiters jdbcUrl
                // stays "" and validateSettings reports the invalid message.
                switch( i )
                {
                    case 3:
                        this.driverClass = jdbcUrlPart;
                        break;
                    case 2:
                        this.password = Encryption.decrypt( jdbcUrlPart );
                        break;
                    case 1:
                        this.user = jdbcUrlPart;
                        this.jdbcUrl = value;
                        break;
                }
            }
        }
    }

    /**
     * Creates a new instance of
     * <code>RepoDatabaseValidator</code>.
     *
     * @param jdbcUrl jdbc url to check
     *
     * @param user Name of the user who want to connect to the database
     *
     * @param password Password of the user who want to connect to the database
     *
     * @param driverClass Name of the jdbc driver that is needed to connect to
     * the database
     *
     * @param invalidMessage the message returned by {@link #validateSettings()}
     * in case of invalid settings
     */
    public RepoDatabaseValidator( String jdbcUrl, String user, String password, String driverClass, String invalidMessage )
    {
        this.invalidMessage = invalidMessage;
        this.driverClass = driverClass;
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
        // Null arguments become "" so the length checks in validateSettings never see null.
        if( this.driverClass == null )
        {
            this.driverClass = "";
        }
        if( this.jdbcUrl == null )
        {
            this.jdbcUrl = "";
        }
        if( this.user == null )
        {
            this.user = "";
        }
        if( this.password == null )
        {
            this.password = "";
        }
    }

    /**
     * Check the
     * <code>jdbcUrl</code> user password character set/encoding and
     * driverClass.
     * 
     * @return null if jdbcURL describes correct settings otherwise an error
     *         message.
     */
    public String validateSettings()
    {
        try
        {
            // The URL alone and the full combined string must both parse as URIs, because the
            // combined form is what the URI constructor above reads back.
            new URI( jdbcUrl );
            new URI( jdbcUrl + RepoDatabaseValidator.JDBC_INFO_DELIMITER + user + RepoDatabaseValidator.JDBC_INFO_DELIMITER + Encryption.encrypt( password ) + RepoDatabaseValidator.JDBC_INFO_DELIMITER + driverClass );
        }
        catch( URISyntaxException e )
        {
            return truncateMessage( e.getMessage() );
        }

        // An empty URL skips the connection attempt and falls through to the invalid message.
        if( jdbcUrl.length() > 0 )
        {
            Connection con = null;
            Driver dr = null;
            Properties props = new Properties();
            // Empty user or password is left out of the properties, so the driver's own defaults
            // apply.
            if( user.length() > 0 )
            {
                props.put( "user", user );
            }
            if( password.length() > 0 )
            {
                props.put( "password", password );
            }
            try
            {
                try
                {
                    if( driverClass.length() > 0 )
                    {
                        // The driver class is loaded through LoaderUtils relative to this object.
                        // Any Throwable, including linkage errors, becomes the returned message.
                        Class<?> driverClazz = LoaderUtils.classForName( driverClass, this );
                        dr = (Driver)driverClazz.newInstance();
                    }
                }
                catch( Throwable t )
                {
                    return truncateMessage( t.getClass().getName() + ": " + t.getMessage() );
                }
                // Without an explicit driver class, DriverManager picks a registered driver for
                // the URL.
                if( dr != null )
                {
                    con = dr.connect( jdbcUrl, props );
                }
                else
                {
                    con = DriverManager.getConnection( jdbcUrl, props );
                }
                // A null connection from Driver.connect means the driver did not accept the URL,
                // so it counts as invalid.
                return con != null ? null : ( invalidMessage == null ? "No valid JDBC settings." : invalidMessage );
            }
            catch( SQLException e )
            {
                return truncateMessage( e.getMessage() );
            }
            finally
            {
                // The connection is opened only to prove the settings, so it is always closed. A
                // failure while closing does not change the result.
                if( con != null )
                {
                    try
                    {
                        con.close();
                    }
                    catch( SQLException e )
                    {
                        // ignore
                    }
                }
            }
        }
        return invalidMessage == null ? "No valid JDBC settings." : invalidMessage;
    }

    /**
     * Caps messages at 200 characters. A null message is returned unchanged.
     */
    private String truncateMessage( String msg )
    {
        if( msg != null && msg.length() > 200 )
        {
            return msg.substring( 0, 200 );
        }
        return msg;
    }
}
