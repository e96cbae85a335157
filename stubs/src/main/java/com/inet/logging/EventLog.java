// Stand-in for the host platform: a named event log (e.g. "drive"). Each entry is appended to the log's
// EventLogPersistence (a file under <data dir>/eventlog/) and can be read back as String[] lines:
// [0] time (ISO-8601 instant), [1] log name, [2] ID of the current user account (or ""), [3] event type,
// [4] message, [5] details, [6..] the parameters as strings.
package com.inet.logging;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A named event log.
 * @param <T> the type of the event types (usually an enum)
 */
public class EventLog<T>
{
    private static final ConcurrentHashMap<String, EventLog<?>> LOGS = new ConcurrentHashMap<>();

    private final String                                       name;

    private EventLog( String name )
    {
        this.name = name;
    }

    /**
     * Registers (or returns) the event log of a name.
     * @param name the name of the log
     * @param <T> the type of the event types
     * @return the log
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    public static <T> EventLog<T> register( @Nonnull String name )
    {
        return (EventLog<T>)LOGS.computeIfAbsent( name, EventLog::new );
    }

    /**
     * @return the name of the log
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Appends an entry.
     * @param type the event type
     * @param message the message, can be null
     * @param details the details, can be null
     * @param params further values
     */
    public void log( @Nonnull T type, @Nullable String message, @Nullable String details, Object... params )
    {
        List<String> line = new ArrayList<>();
        line.add( Instant.now().toString() );
        line.add( name );
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        line.add( user == null ? "" : user.toString() );
        line.add( type instanceof Enum ? ((Enum<?>)type).name() : String.valueOf( type ) );
        line.add( message == null ? "" : message );
        line.add( details == null ? "" : details );
        if( params != null )
        {
            for( Object param : params )
            {
                line.add( param == null ? "" : param.toString() );
            }
        }
        Persistence.getRecoveryEnabledInstance().getEventLogPersistence( name ).append( line.toArray( new String[0] ) );
    }
}
