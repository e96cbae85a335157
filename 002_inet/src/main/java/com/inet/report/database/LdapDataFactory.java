/*
 * Reads an LDAP directory as if it were a database: entries below a context become tables, the
 * attributes of one entry become columns, and a search returns one row per entry. Each public
 * method opens its own InitialLdapContext through createLdapContext, works on it, and closes the
 * enumeration and contexts in a finally block through close. createLdapContext also stores the
 * resolved server URL in the url field, which getTableSourceInfos then reads, so that method must
 * create its context before parsing the URL. Checked failures are wrapped into a ReportException.
 */
package com.inet.report.database;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LdapDataFactory extends BaseDataFactory
{
    /**
     * Server URL from the most recent createLdapContext call; holds the fallback address when the
     * configured one is empty.
     */
    private String url;

    /**
     * Root DSE attribute that lists the top-level naming contexts of the server; read only when
     * the URL names no base entry.
     */
    private static final String[] namingContextAttributes = new String[]{"namingContexts"};

    @Override
    @Nonnull
    @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "schema is internally created and not used from user input")
    public TableData getTableSourceData( @Nonnull TableSource ts, List<DatabaseField> columns ) throws ReportException
    {
        // Column short names serve both as the LDAP attribute IDs to request and as the column
        // names of the result.
        String[] queryFlds = new String[columns.size()];
        for (int i = 0; i < queryFlds.length; i++)
        {
            queryFlds[i] = columns.get(i).getShortName();
        }

        // Only index 1 (an optional context to descend into) and index 2 (the name to search
        // under) of the parsed source name are used here.
        String[] sourceName = DatabaseUtils.parseSourceName(getConfiguration(), ts.getDatabaseIdentifier());
        InitialLdapContext initialLdapContext = createLdapContext(ts.getDatasource());
        DirContext dirContext = initialLdapContext;
        NamingEnumeration<SearchResult> ne = null;

        try
        {
            // Without index 1 the search runs relative to the context created from the URL.
            if (sourceName[1] != null)
            {
                dirContext = (DirContext)dirContext.lookup(sourceName[1]);
            }
            // With null matching attributes every object in the target context is returned,
            // limited to the requested attributes.
            ne = dirContext.search(sourceName[2], null, queryFlds);

            List<Object[]> data = new ArrayList<>();
            while (ne.hasMoreElements())
            {
                SearchResult sr = ne.next();
                Attributes attrs = sr.getAttributes();
                Object[] row = new Object[queryFlds.length];

                for (int i = 0; i < queryFlds.length; i++)
                {
                    Attribute a = attrs.get(queryFlds[i]);
                    // A cell stays null when the entry lacks the attribute or when the attribute
                    // is multi-valued; e.g. an entry with two mail values gives null for mail
                    // rather than either value.
                    if (a != null && a.size() == 1)
                    {
                        row[i] = a.get(0);
                    }
                }
                data.add(row);
            }
            return new TableData(queryFlds, data);
        }
        catch (Exception e)
        {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        finally
        {
            // After a lookup, dirContext and initialLdapContext are different contexts, so both
            // are passed to be closed.
            close(ne, dirContext, initialLdapContext);
        }
    }

    @Override
    @Nonnull
    @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "schema is internally created and not used from user input")
    public List<ColumnInfo> getColumns( @Nonnull Datasource ds, String catalog, String schemaName, String tableName,
                                        int type ) throws ReportException
    {
        // Columns come from the first entry found only, so attributes that appear only on other
        // entries are not listed.
        List<ColumnInfo> columns = new ArrayList<>();
        InitialLdapContext initialLdapContext = createLdapContext(ds);
        DirContext dirContext = initialLdapContext;
        NamingEnumeration<SearchResult> ne = null;
        try
        {
            if (schemaName != null)
            {
                dirContext = (DirContext)dirContext.lookup(schemaName);
            }
            // Unlike getTableSourceData, no attribute list is passed, so the first result carries
            // all of its attributes.
            ne = dirContext.search(tableName, null);
            if (ne.hasMoreElements())
            {
                SearchResult sr = ne.next();
                NamingEnumeration<? extends Attribute> attrs = sr.getAttributes().getAll();
                try
                {
                    while (attrs.hasMoreElements())
                    {
                        Attribute a = attrs.next();
                        // Each column takes the attribute ID as its name and the same fixed type
                        // code.
                        columns.add(new ColumnInfo(a.getID(), 11));
                    }
                }
                catch (SizeLimitExceededException e)
                {
                    // A size limit hit while reading attributes keeps the columns collected so far
                    // instead of failing the call.
                    if (BaseUtils.isDebug())
                    {
                        BaseUtils.printStackTrace(e);
                    }
                }
            }
            return columns;
        }
        catch (Exception e)
        {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        finally
        {
            close(ne, dirContext, initialLdapContext);
        }
    }

    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog )
            throws ReportException
    {
        Map<String, TableSourceInfo> tsis = new HashMap<>();
        // Must run before the URI parse, because it sets this.url.
        InitialLdapContext initialLdapContext = createLdapContext(ds);

        try
        {
            URI url = new URI(this.url);
            String path = url.getPath();
            List<String> startPoints = new ArrayList<>();
            if ((path != null) && !path.isEmpty() && !path.equals("/"))
            {
                startPoints.add("");
            }
            else
            {
                // Otherwise the top-level naming contexts are read from the root entry, and each
                // non-null value becomes a start point.
                Attribute a = initialLdapContext.getAttributes("", namingContextAttributes)
                                                .get(namingContextAttributes[0]);
                int size = a.size();
                for (int i = 0; i < size; i++)
                {
                    Object value = a.get(i);
                    if (value != null)
                    {
                        startPoints.add(value.toString());
                    }
                }
            }
            // Keeps the last failure of any start point; it is rethrown only if no start point
            // produced a table, so one unreadable naming context does not hide the others.
            Exception ox = null;
            for (int i = 0; i < startPoints.size(); i++)
            {
                String schemaName = startPoints.get(i);
                NamingEnumeration<NameClassPair> ne = null;
                try
                {
                    ne = initialLdapContext.list(schemaName);
                    while (ne.hasMoreElements())
                    {
                        NameClassPair nc = ne.next();
                        // Names join start point and child, e.g. start point "dc=example" and
                        // child "ou=people" give "dc=example.ou=people"; for the start point ""
                        // the name is just the child.
                        TableSourceInfo tsi = new TableSourceInfo(null, schemaName, nc.getName(),
                                                                  TableSourceInfo.TYPE_TABLE);
                        // Keyed by the combined name, so a repeated name replaces the earlier
                        // entry.
                        tsis.put(tsi.getName(), tsi);
                    }
                }
                catch (NamingException | ClassCastException e)
                {
                    ox = e;
                    if (BaseUtils.isDebug())
                    {
                        BaseUtils.printStackTrace(e);
                    }
                }
                finally
                {
                    close(ne);
                }
            }
            if (tsis.size() == 0 && ox != null)
            {
                throw ox;
            }
            return tsis;
        }
        catch (Exception e)
        {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        finally
        {
            // Only the root context is still open here; each list enumeration was closed inside
            // the loop.
            close(null, initialLdapContext);
        }
    }

    @Nonnull
    private InitialLdapContext createLdapContext( @Nonnull Datasource ds) throws ReportException
    {
        DataSourceConfiguration connection = ds.getDataSourceConfiguration();
        if (connection == null)
        {
            throw new IllegalArgumentException();
        }
        // Stored before any fallback so getTableSourceInfos sees the URL actually used for the
        // connection.
        this.url = connection.getProperty("ldapurl");
        if (this.url.isEmpty())
        {
            String server = System.getenv("LOGONSERVER");
            if (server != null)
            {
                this.url = "ldap:" + server.replace('\\', '/');
            }
            else
            {
                this.url = "ldap://localhost:389";
            }
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, this.url);
        // Simple bind with the user and password taken from the data source configuration.
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, connection.getUser());
        env.put(Context.SECURITY_CREDENTIALS, connection.getPassword());

        try
        {
            return new InitialLdapContext(env, null);
        }
        catch (NamingException e)
        {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Closes the enumeration and the contexts, so that the connection to the server ends. Errors
     * are printed in debug mode only.
     */
    private static void close( NamingEnumeration<?> ne, Context... contexts )
    {
        try
        {
            if (ne != null)
            {
                ne.close();
            }
            for (Context context : contexts)
            {
                context.close();
            }
        }
        catch (NamingException e)
        {
            if (BaseUtils.isDebug())
            {
                BaseUtils.printStackTrace(e);
            }
        }
    }

}
