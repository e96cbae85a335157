package com.inet.drive.webgui.server.model;

/**
 * Abstract entry field base.
 */
public abstract class EntryField2<RawType, FormattedType> extends EntryField<RawType, FormattedType>
{
   /**
    * Creates the field with the given id and description key.
    *
    * @param id the field id
    * @param descriptionKey the message key of the description
    */
    public EntryField2( String id, String descriptionKey )
    {
        // Passes the ID and description key on to EntryField unchanged.
        super( id, descriptionKey );
    }
}
