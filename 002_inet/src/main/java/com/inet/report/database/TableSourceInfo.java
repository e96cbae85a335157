/*
 * Describes one table offered by a data source: its trimmed catalog, schema and table parts, a
 * type code, and a combined name that the factories use as a map key.
 */
package com.inet.report.database;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@PublicApi
public class TableSourceInfo
{
    @Nullable
    private final String catalogName;

    private final String schemaName;

    private final String tableName;

    private final String name;

    private final int type;

    /**
     * Type codes set by the factories; e.g. LDAP listings use TYPE_TABLE and directory file
     * listings use TYPE_SPROC.
     */
    public static final int TYPE_TABLE = 0;

    public static final int TYPE_SYSTEM_TABLE = 1;

    public static final int TYPE_VIEW = 10;

    public static final int TYPE_SPROC = 20;

    public TableSourceInfo( @Nullable String catalog, @Nullable String schema, @Nonnull String table, int type )
    {
        // The name joins the non-empty trimmed parts with dots: (" cat ", "s", "t") gives
        // "cat.s.t", (null, "", "t") gives "t", and ("c", null, "t") gives "c.t".
        StringBuilder sb = new StringBuilder();
        if (catalog != null)
        {
            catalog = catalog.trim();
            sb.append( catalog );
        }
        if (schema != null)
        {
            schema = schema.trim();
            if (sb.length() > 0 && schema.length() > 0)
            {
                sb.append( '.' );
            }
            sb.append( schema );
        }
        if (table == null)
        {
            // Checked only after catalog and schema were trimmed; table is the only required part.
            throw new IllegalArgumentException( "null argument 'table'" );
        }
        table = table.trim();
        if (sb.length() > 0 && table.length() > 0)
        {
            sb.append( '.' );
        }
        sb.append( table );

        // The stored parts are the trimmed values, and an empty schema stays "" rather than
        // becoming null.
        this.catalogName = catalog;
        this.schemaName = schema;
        this.tableName = table;
        this.name = sb.toString();
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    @Nullable
    public String getCatalog()
    {
        return catalogName;
    }

    @Nullable
    public String getSchema()
    {
        return schemaName;
    }

    public String getTable()
    {
        return tableName;
    }

    public int getType()
    {
        return type;
    }

}
