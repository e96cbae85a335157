package com.inet.report.database.xml;

import com.inet.report.database.SimpleResultSet;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Collects the rows of one table while the data is read: each end of an element with the table name gives a row of the
 * texts of its leaf children named like the columns. The texts are converted to the value types at the end, when all
 * values have been seen.
 */
class TableResultBuilder extends NodeCollector
{
    @Nonnull
    private final String[] names;

    @Nonnull
    private final String[] columns;

    private final List<String[]> texts = new ArrayList<>();

    private final List<TreeNode[]> nodes = new ArrayList<>();

    /**
     * @param names catalog, schema (the name of the root element or null) and table name
     * @param columns the column names
     */
    TableResultBuilder( @Nonnull String[] names, @Nonnull String[] columns )
    {
        this.names = names;
        this.columns = columns;
    }

    @Override
    void visitNode()
    {
        TreeNode node = getCurrentNode();
        if( !node.getName().equals( names[2] ) || node.getChildCount() == 0 )
        {
            return;
        }
        if( names[1] != null && !names[1].equalsIgnoreCase( getRoot().getName() ) )
        {
            return;
        }
        String[] row = new String[columns.length];
        TreeNode[] rowNodes = new TreeNode[columns.length];
        for( int i = 0; i < columns.length; i++ )
        {
            TreeNode child = node.getChild( columns[i] );
            if( child != null )
            {
                row[i] = child.getText();
                rowNodes[i] = child;
            }
        }
        texts.add( row );
        nodes.add( rowNodes );
    }

    @Override
    boolean canContinue()
    {
        return true;
    }

    /**
     * @return the rows with values of the column types
     */
    @Nonnull
    ResultSet getResultSet()
    {
        List<Object[]> rows = new ArrayList<>( texts.size() );
        for( int r = 0; r < texts.size(); r++ )
        {
            String[] row = texts.get( r );
            TreeNode[] rowNodes = nodes.get( r );
            Object[] values = new Object[row.length];
            for( int i = 0; i < row.length; i++ )
            {
                values[i] = rowNodes[i] == null ? null : rowNodes[i].convert( row[i] );
            }
            rows.add( values );
        }
        return new SimpleResultSet( columns, rows );
    }
}
