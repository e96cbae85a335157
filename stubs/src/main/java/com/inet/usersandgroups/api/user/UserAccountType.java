// Stand-in for the host platform: the kind of a user account.
package com.inet.usersandgroups.api.user;

/**
 * Kinds of user accounts.
 */
public enum UserAccountType
{
    /** An ordinary user. */
    Standard,
    /** An administrator: holds every permission. */
    Administrator,
    /** A guest account. */
    Guest,
    /** A temporary account (e.g. an anonymous visitor of a shared link). */
    Temp;

    /**
     * Parses the type from the users file; unknown text gives Standard.
     * @param text the text
     * @return the type
     */
    public static UserAccountType parse( String text )
    {
        for( UserAccountType t : values() ) {
            if( t.name().equalsIgnoreCase( text == null ? "" : text.trim() ) ) {
                return t;
            }
        }
        return Standard;
    }
}
