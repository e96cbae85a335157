package com.inet.drive.webgui.server.details;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.DriveEntry;
import com.inet.plugin.NamedExtension;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This Extension allows to extend/modify display of metadata of selected entries from a drive instance
 *
 * @see ContentExtension
 * @see MyShareDetailsExtension 
 */
@InternalApi
public interface DetailsPanelExtension extends NamedExtension
{
    /**
     * How the details were requested. ContentExtension adds a parent link row only for
     * singleEntrySearch. The other modes produce the same rows.
     */
    public static enum SelectionMode {
        singleEntry,
        multiSelection,
        singleEntrySearch
    }

    /**
    * {@inheritDoc}
    */
    public String getDisplayName();

    /**
     * {@inheritDoc}
     */
    public String getDescription();

    /**
     * return the template of the panel (html file)
     * @return template
     */
    public URL getTemplateURL();

    /**
     * the definition of which entries this is valid, for example depending on the
     * type of DriveEntry
     * 
     * @param resolvedEntry to check. Not expect to be null
     * 
     * @return a boolean value for applies
     */
    public boolean appliesTo( @Nonnull DriveEntry resolvedEntry );

    /**
     * Return the content json object to show in the details view.
     * 
     * @param resolvedEntry to check. Not expect to be null
     * @param errorList to add any errors
     * @param selectionMode distinguish the selection of one file, multiple selection or more or a
     *            root search item
     * @return json object, custom spec
     */
    public Object getEntryData( @Nonnull DriveEntry resolvedEntry, @Nonnull List<String> errorList,
                                @Nonnull SelectionMode selectionMode );

}
