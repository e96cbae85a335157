package com.inet.report.util;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.error.ErrorCodeHelper;
import com.inet.error.HasErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.config.LicenseKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders the HTML and JSON error pages.
 */
public class ErrorPageRenderer
{

    private static ConfigValue<String> supportEmailConfig;

    /**
     * Return the support email from license or config.
     *
     * @return support email address
     */
    public static String getSupportEmail()
    {
        if( supportEmailConfig == null )
        {
            // Created on first use. Every value set is passed with the current license info
            // through CoreSystemStructureProvider.getSupportEmail before it is stored.
            supportEmailConfig = new ConfigValue<String>( ConfigKey.SUPPORT_EMAIL )
            {
                @Override
                protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
                {
                    super.setValue( CoreSystemStructureProvider.getSupportEmail( strValue, LicenseKeyInfo.getCurrent().getLicenseInfo() ) );
                }
            };

        }
        return supportEmailConfig.get();
    }

    private static InputStream loadErrorResource( @Nonnull String name ) throws IOException
    {
        // Templates are looked up under "error/" in persistence first, so a stored copy takes
        // precedence over the resource bundled with BaseUtils.UTILS_CLASS.
        PersistenceEntry resource = Persistence.getInstance().resolve( "error/" + name );
        InputStream stream = resource.getInputStream();
        if( stream == null )
        {
            // The first classpath stream goes to the persistence entry and is closed by this try
            // block, so a second stream is opened below to return to the caller.
            try( InputStream is = BaseUtils.UTILS_CLASS.getResourceAsStream( name ) )
            {
                resource.setInputStream( is );
            }
            stream = BaseUtils.UTILS_CLASS.getResourceAsStream( name );
        }
        return stream;
    }

    /**
     * Render the error.json template as response to a HTTP request.
     * @param th Throwable that should be send
     * @param carrier request properties used to fill the template
     * @return the data that represents the  Error.json message
     */
    public static byte[] renderJson( @Nonnull Throwable th, Properties carrier )
    {
        return renderTemplate( th, carrier, "error.json", false );
    }

    /**
     * Render the error.html template as response to a HTTP request.
     * @param th the {@link Throwable}, that should be send
     * @param carrier request properties used to fill the template
     * @return the data that represents the  Error.html message
     */
    public static byte[] renderHtml( @Nonnull Throwable th, Properties carrier )
    {
        return renderTemplate( th, carrier, "error.html", true );
    }

    /**
     * Render a error template file (html,json,..) as response to a HTTP request.
     * @param th the {@link Throwable}, that should be send
     * @param carrier request properties used to fill the template
     * @param name the name of the error file, e.g. error.html
     * @param encode true for an HTML template, false to encode the values as JSON
     * @return the data that represents the html of a error message
     */
    public static byte[] renderTemplate( @Nonnull Throwable th, Properties carrier, @Nonnull String name, boolean encode )
    {
        String content;
        try
        {
            InputStream is = loadErrorResource( name );
            byte[] bs = IOFunctions.readBytes( is );
            is.close();
            content = BaseUtils.getStringUTF8( bs );
            if( encode )
            {
                final String port = carrier.getProperty( "http_server_port" );
                String path = carrier.getProperty( "application_context", "" );
                // The base tag goes right after the first <head> tag, matched case-insensitively,
                // or at the very start if there is none. Relative links then resolve against port,
                // application_context (empty if absent) and "/startpage/".
                Matcher matcher = Pattern.compile( "<head>", Pattern.CASE_INSENSITIVE ).matcher( content );
                int headPos = matcher.find() ? matcher.end() : 0;
                content = content.substring( 0, headPos ) + "\n<base href=\"" + StringFunctions.encodeHTML( port + path ) + "/startpage/\">\n" + content.substring( headPos );
            }

            // Placeholder slots {0} to {9}: 0 message, 1 error code, 2 format, 3 version, 4 JVM, 5
            // OS, 7 stack trace, 8 support email, 9 application name. Slot 6 is never filled here.
            String[] args = new String[10];
            // This one flag decides both how much the message reveals and whether version, JVM, OS
            // and stack trace are blanked further down.
            boolean hideDetails = ErrorCodeHelper.isHideStackTraceToUser( th, SessionStore.getHttpServletRequest() );

            String message = StringFunctions.getUserFriendlyErrorMessage( th, !hideDetails );
            args[0] = encode ? StringFunctions.encodeHTML( message ) : message;
            if( th instanceof HasErrorCode )
            {
                args[1] = String.valueOf( ( (HasErrorCode)th ).getErrorCode() );
            }
            else
            {
                args[1] = "0";
            }

            // Falls back to "init", then to empty text, when "format" is absent.
            args[2] = carrier.getProperty( "format", carrier.getProperty( "init", "" ) );
            // application version and name
            try
            {
                ApplicationDescription description =
                    ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
                args[3] = description.getVersion().toString();
                args[9] = description.getApplicationName();
            }
            catch( Throwable t )
            {
                args[3] = BaseUtils.getVersion();
                args[9] = "i-net Clear Reports";
            }
            // JVM details
            try
            {
                args[4] =
                    System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; "
                        + System.getProperty( "java.vendor" );
            }
            catch( Throwable t )
            {
                args[4] = "";
            }
            // OS details
            try
            {
                args[5] = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
            }
            catch( Throwable ex )
            {
                args[5] = "";
            }
            if( hideDetails )
            {
                //remove sensitive information
                args[3] = null;
                args[4] = null;
                args[5] = null;
                args[7] = null;
            }
            else
            {
                // debug stack for developers
                StringWriter string = new StringWriter();
                th.printStackTrace( new PrintWriter( string ) );
                args[7] = string.toString();
            }
            // Support email from config or license
            args[8] = getSupportEmail();

            // replace place holders in content {n} with ARGUMENT-n
            for( int i = 0; i < args.length; i++ )
            {
                String arg;
                if( encode )
                {
                    // the message in args[0] is already HTML encoded
                    arg = i == 0 || args[i] == null ? args[i] : StringFunctions.encodeHTML( args[i] );
                }
                else
                {
                    // In JSON mode no HTML encoding is applied; every value, including args[0], is
                    // written through Json.toJsonNullable instead.
                    StringBuilder b = new StringBuilder();
                    new Json().toJsonNullable( args[i], b, null );
                    arg = b.toString();
                }
                if( arg == null )
                {
                    arg = "";
                }
                // The replacement is literal and hits every occurrence of the placeholder in the
                // template.
                content = content.replace( "{" + i + "}", arg );
            }
        }
        catch( Throwable ex )
        {
            // we have to make sure we get a response, so fall back to the initial exception.
            BaseUtils.printStackTrace( ex );
            // A response body must exist even if loading or filling the template fails, so the
            // plain toString of the original throwable is sent instead.
            content = th.toString();
        }
        if( BaseUtils.isWarning() )
        {
            BaseUtils.warning( "sending HTML error: " + th.toString() );
        }
        return BaseUtils.getBytesUTF8( content );
    }
}
