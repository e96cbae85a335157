// Stand-in for the host platform: table data of the statistics module; a cell holds a value, its text and a link.
package com.inet.shared.statistics.api.table;

/**
 * Table data of the statistics.
 */
public class TableData
{
    /**
     * One cell.
     * @param <T> the type of the value
     */
    public static class TableCell<T>
    {
        private final T value;

        private final String text;

        private final String link;

        /**
         * @param value the value (for sorting)
         * @param text the shown text
         * @param link a link or null
         */
        public TableCell( T value, String text, String link )
        {
            this.value = value;
            this.text = text;
            this.link = link;
        }

        /**
         * @return the value
         */
        public T getValue()
        {
            return value;
        }

        /**
         * @return the shown text
         */
        public String getText()
        {
            return text;
        }

        /**
         * @return the link or null
         */
        public String getLink()
        {
            return link;
        }
    }
}
