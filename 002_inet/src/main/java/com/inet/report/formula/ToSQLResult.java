package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a container for the result of the toSQL API method call in the Evaluable class. It is only created when
 * someone calls the toSQL Method of the Evaluable. It contains information about which part of the tree can be
 * translated to sql and the exceptions which are occurred while translating the remaining parts. It also contains the
 * original element for convenience reasons. You must not modify original
 *
 */
public class ToSQLResult
{

    /**
     * Created on the first added exception; null means none were added.
     */
    private List<ReportException> partExceptions;

    private String sqlResult;

    private Evaluable origAST;

    /**
     * The SqlSyntax argument is not stored.
     */
    public ToSQLResult(SqlSyntax dbReference, Evaluable origAST) {
        this.origAST = origAST;
    }

    /**
     * A list of exceptions that occurred while getting the sqlResult. Will return null if none exceptions occurred
     * 
     * @return if the part of the tree can't be translated to sql what exception happened, may return null
     */
    public List<ReportException> getPartExceptions()
    {
        // Returns null rather than an empty list when no exception was added.
        return partExceptions;
    }

    /**
     * Add an exception to the partExceptions list
     * 
     * @param toAdd The exception to add
     */
    public void addPartExceptions( ReportException toAdd )
    {
        if (partExceptions == null) {
            partExceptions = new ArrayList<ReportException>();
        }
        partExceptions.add( toAdd );
    }

    /**
     * Return the resulting command part of a where clause
     * 
     * @return the translated sql element
     */
    public String getSqlResult()
    {
        return sqlResult;
    }

    /**
     * set the sql command
     * 
     * @param sqlResult the result of the sql transformation
     */
    public void setSqlResult( String sqlResult )
    {
        this.sqlResult = sqlResult;
    }

    /**
     * Check if the transformation succeed completely, or at least in part
     * 
     * @return return true if it has a sql expression
     */
    public boolean hasDBpart()
    {
        // An empty string counts as no database part, the same as null.
        return sqlResult != null && sqlResult.length() > 0;
    }

    /**
     * returns true if any subtree of the current Tree could not be translated
     * 
     * @return return true if it has a part outside sql
     */
    public boolean hasNonDBPart()
    {
        // True as soon as one exception was added, whether or not an SQL result is set.
        return partExceptions != null && partExceptions.size() > 0;
    }

    /**
     * You don't need to call the toSQL method again if you want to examine the result
     * 
     * @return give back the original tree
     */
    public Evaluable getOrigAST()
    {
        return origAST;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // May return null when no SQL result was set.
        return sqlResult;
    }

}
