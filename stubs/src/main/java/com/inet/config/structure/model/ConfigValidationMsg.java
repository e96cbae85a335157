// Stand-in for the host platform: a message of the configuration check (error, warning or a question to confirm).
package com.inet.config.structure.model;

/**
 * A validation message for a property.
 * @param type the kind of message
 * @param message the localized text
 * @param key the key of the property
 */
public record ConfigValidationMsg( Type type, String message, String key )
{
    /**
     * Kinds of messages.
     */
    public enum Type
    {
        /** The value is not accepted. */
        Error,
        /** The value is accepted with a warning. */
        Warning,
        /** The user must confirm the change. */
        Confirmation
    }
}
