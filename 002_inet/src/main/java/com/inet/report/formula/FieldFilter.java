package com.inet.report.formula;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.TableSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A FieldFilter is used to prohibit the usage of Fields in any Formula context.
 * This can be used to disallow Fields from a Database if their respective Table
 * is not part of the {@link Datasource}.
 * All Fields which are not part of the {@link Datasource} are filtered out.
 * Examples:
 * <ul>
 * <li>DatabaseField: Field is from a Table not part of the {@link Datasource}</li>
 * <li>SQLField: Related DatabaseField is disallowed</li>
 * <li>SummaryField: Any of its related fields is disallowed</li>
 * </ul>
 *
 */
public class FieldFilter
{
    /**
     * Null means every field is accepted; an empty set rejects every DatabaseField.
     */
    private Set<TableSource> tableSources;

    /**
     * Creates a FieldFilter that allows all Fields
     */
    public FieldFilter()
    {
        // allow all Fields
    }

    /**
     * Creates a FieldFilter with the given TableSources
     * @param allowedTables the TableSources to allow, or null to allow all Fields
     */
    public FieldFilter(@Nullable List<TableSource> allowedTables)
    {
        // Copying into a set drops duplicate tables, and later changes to the given list have no
        // effect on the filter.
        this.tableSources = allowedTables != null ? new HashSet<>(allowedTables) : null;
    }

    /**
     * Creates a FieldFilter based on the used tables of the given Datasource
     * For each used TableSource, all DatabaseFields in that Table will be allowed
     * @param ds the Datasource used for the initial filter, or null to not filter DatabaseFields
     */
    public FieldFilter(Datasource ds)
    {
        // A null Datasource leaves the set null, so every field is accepted. A Datasource with no
        // tables gives an empty set.
        if(ds != null) {
            tableSources = new HashSet<>();
            for(int i = 0; i < ds.getTableSourceCount(); i++) {
                tableSources.add(ds.getTableSource(i));
            }
        }
    }

    /**
     * Filter the given field
     * @param f the field to filter, can be null, only {@link DatabaseField}, {@link SQLField} and {@link SummaryField} are filtered
     * @return false if the field should be filtered out, or true otherwise (including when allowing all fields)
     */
    public boolean accepts(Field f)
    {
        // Null fields are accepted, so a SummaryField or SQLField with an unset related field
        // passes on that field.
        if(tableSources == null || f == null) {
            return true;
        }
        if(f instanceof DatabaseField) {
            return tableSources.contains(((DatabaseField) f).getTableSource());
        }
        if(f instanceof SummaryField) {
            SummaryField summaryField = (SummaryField) f;
            // A SummaryField is accepted only when all four related fields are accepted; each is
            // checked recursively.
            return accepts(summaryField.getField()) && accepts(summaryField.getField2nd()) && accepts(summaryField.getChangeField()) && accepts(summaryField.getResetField());
        }
        if(f instanceof SQLField) {
            SQLField sqlField = (SQLField) f;
            return accepts(sqlField.getField());
        }
        // Field types other than the three above are never filtered.
        return true;
    }
}
