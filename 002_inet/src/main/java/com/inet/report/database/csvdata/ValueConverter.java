package com.inet.report.database.csvdata;

import javax.annotation.Nullable;

/**
 * Converts the text of a CSV cell into a typed value of one column type.
 *
 * @param <T> the type of the converted values
 */
public interface ValueConverter<T>
{
   /**
    * Converts a cell value.
    *
    * @param value the text of the cell, may be null or empty
    * @return the converted value, or null for an empty cell
    * @throws Exception if the text does not fit this type; the column then gets another type
    */
   @Nullable
   T convert( @Nullable String value ) throws Exception;
}
