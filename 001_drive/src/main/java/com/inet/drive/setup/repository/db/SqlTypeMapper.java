/*
 * Builds a table from generic SQL type names to the names the connected database reports, using
 * the JDBC type metadata. resolveTypeNames then substitutes those names into SQL text with $KEY$
 * placeholders. The constructor fills the table once. It first records the native types that are
 * not auto-increment, then adds fallbacks for missing keys. Last, it derives a VARBINARY510 column
 * type from the chosen names and the product name.
 */
package com.inet.drive.setup.repository.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map the types with other values
 */
public class SqlTypeMapper
{

    /**
     * Keys are the generic names used inside $...$ placeholders, e.g. INT or VARBINARY510. Values
     * are the names the database accepts.
     */
    private HashMap<String, String> typeNames;

    /**
     * new map with the keys and values
     *
     * @param con connection to the database
     * @throws SQLException in case of error
     */
    public SqlTypeMapper( Connection con ) throws SQLException
    {
        typeNames = new HashMap<String, String>();
        loadTypeNames( con );

    }

    private void loadTypeNames( Connection con ) throws SQLException
    {
        ResultSet res = con.getMetaData().getTypeInfo();
        while( res.next() )
        {
            // In DatabaseMetaData.getTypeInfo, columns 1, 2 and 12 are TYPE_NAME, DATA_TYPE and
            // AUTO_INCREMENT. Auto-increment types are skipped.
            String name = res.getString( 1 );
            short type = res.getShort( 2 );
            if( !res.getBoolean( 12 ) && name != null )
            {
                switch( type )
                {
                    case java.sql.Types.VARBINARY:
                        // Each later VARBINARY type overwrites the entry until one named exactly
                        // VARBINARY (any case) is stored, which then sticks. E.g. "RAW" then
                        // "VARBINARY" gives VARBINARY, and "VARBINARY" then "RAW" also gives
                        // VARBINARY.
                        if( !"VARBINARY".equalsIgnoreCase( typeNames.get( "VARBINARY" ) ) )
                        {
                            typeNames.put( "VARBINARY", name );
                        }
                        break;
                    case java.sql.Types.BINARY:
                        // A BINARY type named BYTEA is used for both binary keys.
                        if( name.toUpperCase().equals( "BYTEA" ) )
                        {
                            // PostgreSQL
                            typeNames.put( "VARBINARY", name );
                            typeNames.put( "LONGVARBINARY", name );
                        }
                        break;

                    case java.sql.Types.INTEGER:
                        if( !"INT".equalsIgnoreCase( typeNames.get( "INT" ) ) )
                        {
                            // once the name "INT" is set it is not replaced anymore
                            typeNames.put( "INT", name );
                        }
                        break;

                    case java.sql.Types.SMALLINT:
                        // For SMALLINT, TINYINT, LONGVARBINARY and TIMESTAMP, the last matching
                        // type listed wins.
                        typeNames.put( "SMALLINT", name );
                        break;

                    case java.sql.Types.TINYINT:
                        typeNames.put( "TINYINT", name );
                        break;

                    case java.sql.Types.LONGVARBINARY:
                        typeNames.put( "LONGVARBINARY", name );
                        break;

                    case java.sql.Types.TIMESTAMP:
                        typeNames.put( "TIMESTAMP", name );
                        break;

                    case 11: // date/time type code reported as DATETIME by some drivers
                        // Under this type code, only a type named DATETIME replaces the TIMESTAMP
                        // entry.
                        if( name.toUpperCase().equals( "DATETIME" ) )
                        {
                            typeNames.put( "TIMESTAMP", name );
                        }
                        break;

                    default:
                }
            }
        }
        res.close();

        // some databases don't have types like "TINYINT"
        if( !typeNames.containsKey( "INT" ) )
        {
            // Missing keys fall back to the generic name itself, so every placeholder used below
            // resolves.
            typeNames.put( "INT", "INT" );
        }
        if( !typeNames.containsKey( "TINYINT" ) )
        {
            // A missing TINYINT borrows the SMALLINT name, or failing that the INT name, which by
            // now is always set.
            String alternativeName = typeNames.get( "SMALLINT" );
            if( alternativeName == null )
            {
                alternativeName = typeNames.get( "INT" );
            }
            typeNames.put( "TINYINT", alternativeName );
        }
        if( !typeNames.containsKey( "VARCHAR" ) )
        {
            typeNames.put( "VARCHAR", "VARCHAR" );
        }
        if( !typeNames.containsKey( "LONGVARBINARY" ) )
        {
            typeNames.put( "LONGVARBINARY", "LONGVARBINARY" );
        }

        if( !typeNames.containsKey( "TIMESTAMP" ) )
        {
            typeNames.put( "TIMESTAMP", "TIMESTAMP" );
        }

        // The dialect flags are read from the chosen VARBINARY name or from the product name.
        boolean isDB2 = typeNames.containsKey( "VARBINARY" ) && typeNames.get( "VARBINARY" ).indexOf( "BIT DATA" ) != -1;
        boolean isMySQL = con.getMetaData().getDatabaseProductName().toLowerCase().startsWith( "mysql" );
        boolean hasVarChar = typeNames.containsKey( "VARBINARY" ) && typeNames.get( "VARBINARY" ).indexOf( "VARCHAR() BYTE" ) != -1;
        boolean isPostgreSQL = typeNames.containsKey( "VARBINARY" ) && typeNames.get( "VARBINARY" ).equalsIgnoreCase( "BYTEA" );
        String varBinary = isDB2
            ? "VARCHAR (510) FOR BIT DATA"
            : typeNames.get( "VARBINARY" ) + "(510)";

        // The checks run in order and later ones override earlier ones: BYTEA beats "VARCHAR()
        // BYTE", which beats the product name starting with "mysql", which beats the DB2-style or
        // default form. With a plain VARBINARY name the default form is "VARBINARY(510)".
        if( isMySQL )
        {
            // MySQL uses blob types for the binary columns
            varBinary = "TINYBLOB";
            typeNames.put( "LONGVARBINARY", "MEDIUMBLOB" );
        }
        if( hasVarChar )
        {
            varBinary = "VARCHAR(510) BYTE";
        }
        if( isPostgreSQL )
        {
            varBinary = "BYTEA";
        }
        // Stored under its own key so SQL can write $VARBINARY510$.
        typeNames.put( "VARBINARY510", varBinary );
    }

    /**
     * changes the parameter between two $$ with the corresponding entry in the
     * type name map
     *
     * @param sql to resolve
     * @return changed resolved string
     */
    public String resolveTypeNames( String sql )
    {
        // Each $KEY$ token is replaced by its mapped name, e.g. "A $INT$, B $VARBINARY510$"
        // becomes "A INT, B VARBINARY(510)" when those are the stored values.
        Pattern p = Pattern.compile( "\\$[^\\$]+\\$" );
        Matcher m = p.matcher( sql );
        int end = 0;
        StringBuffer sql2 = new StringBuffer();
        while( m.find() )
        {
            end = m.end();
            String key = m.group().substring( 1, m.group().length() - 1 );
            // An unknown key is emitted as the bare key, without the dollar signs.
            String replacement = typeNames.containsKey( key )
                ? typeNames.get( key )
                : key;
            m.appendReplacement( sql2, replacement );
        }
        // Appends the text after the last token. With no tokens end stays 0, so the whole input is
        // returned.
        sql2.append( sql.substring( end ) );
        return sql2.toString();
    }
}
