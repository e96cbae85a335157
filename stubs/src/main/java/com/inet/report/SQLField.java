// Stand-in for the host platform: an SQL expression field of a report that stands for a database field.
package com.inet.report;

/**
 * An SQL expression field.
 */
public class SQLField extends Field
{
    private final Field field;

    /**
     * @param field the database field it stands for, may be null
     */
    public SQLField( Field field )
    {
        this.field = field;
    }

    /** @return the database field it stands for, null if none */
    public Field getField()
    {
        return field;
    }
}
