// Stand-in for the host platform: describes an event log for the statistics module (name, title, columns). Log lines
// hold: [0] time, [1] user, [2] message, [3] event type, then values of the log's own columns.
package com.inet.shared.statistics.eventlog;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of an event log.
 */
public abstract class EventLogDescription
{
    /**
     * @return the name of the event log
     */
    public abstract String getExtensionName();

    /**
     * @return the title
     */
    public abstract String getTitle();

    /**
     * @return the columns; the base columns are time, user, message and type (positions 0 to 3), subclasses add theirs
     */
    protected List<EventLogColumnDescription> getColumns()
    {
        List<EventLogColumnDescription> columns = new ArrayList<>();
        columns.add( new EventLogColumnDescription( null, "Time", 150, 0 ) );
        columns.add( new EventLogColumnDescription( null, "User", 150, 1 ) );
        columns.add( new EventLogColumnDescription( null, "Message", 300, 2 ) );
        columns.add( new EventLogColumnDescription( null, "Type", 100, 3 ) );
        return columns;
    }

    /**
     * @return the columns of the table
     */
    public List<EventLogColumnDescription> getColumnDescriptions()
    {
        return getColumns();
    }
}
