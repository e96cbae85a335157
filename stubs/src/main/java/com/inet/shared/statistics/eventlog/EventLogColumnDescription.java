// Stand-in for the host platform: a column of an event log table in the statistics: title, width and the position of
// its value in a log line.
package com.inet.shared.statistics.eventlog;

import java.util.Map;

import com.inet.classloader.I18nMessages;
import com.inet.shared.statistics.api.table.TableData;

/**
 * A column of an event log table.
 */
public class EventLogColumnDescription
{
    private final I18nMessages messages;

    private final String titleKey;

    private final int width;

    private final int index;

    /**
     * @param messages translations of the title, may be null (then the key is the title)
     * @param titleKey the key of the title
     * @param width the width in pixels
     * @param index the position of the column's value in a log line
     */
    public EventLogColumnDescription( I18nMessages messages, String titleKey, int width, int index )
    {
        this.messages = messages;
        this.titleKey = titleKey;
        this.width = width;
        this.index = index;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return messages == null ? titleKey : messages.getMsg( titleKey );
    }

    /**
     * @return the width in pixels
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return the position of the value in a log line
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @param nextLine the values of a log line
     * @param typeBag data shared by the cells of a table
     * @return the cell: the text at the column's position
     */
    public TableData.TableCell<?> getCellValue( String[] nextLine, Map<String, Object> typeBag )
    {
        String text = index < nextLine.length ? nextLine[index] : "";
        return new TableData.TableCell<>( text, text, null );
    }
}
