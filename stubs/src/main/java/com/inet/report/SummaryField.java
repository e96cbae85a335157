// Stand-in for the host platform: a summary field of a report and the fields it depends on.
package com.inet.report;

/**
 * A summary (sum, count ...) over a field, with its optional second field, change field and reset field.
 */
public class SummaryField extends Field
{
    private final Field field;

    private final Field field2nd;

    private final Field changeField;

    private final Field resetField;

    /**
     * @param field the summarized field
     * @param field2nd the second field of two-field operations, may be null
     * @param changeField the field whose change ends a summary, may be null
     * @param resetField the field whose change resets the summary, may be null
     */
    public SummaryField( Field field, Field field2nd, Field changeField, Field resetField )
    {
        this.field = field;
        this.field2nd = field2nd;
        this.changeField = changeField;
        this.resetField = resetField;
    }

    /** @return the summarized field */
    public Field getField()
    {
        return field;
    }

    /** @return the second field, null if none */
    public Field getField2nd()
    {
        return field2nd;
    }

    /** @return the change field, null if none */
    public Field getChangeField()
    {
        return changeField;
    }

    /** @return the reset field, null if none */
    public Field getResetField()
    {
        return resetField;
    }
}
