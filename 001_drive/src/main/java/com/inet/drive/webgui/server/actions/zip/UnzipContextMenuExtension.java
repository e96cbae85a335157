/*
 * Offers the unzip context-menu action. For a single entry it becomes the default action only when
 * the entry has content and its name ends in .zip. It is always allowed in a multi-selection.
 */
package com.inet.drive.webgui.server.actions.zip;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;

public class UnzipContextMenuExtension extends AbstractContextMenuExtension
{
    public UnzipContextMenuExtension()
    {
        super( "unzip", "drive.unzip", 200 );
    }

    @Override
    public AddType addForEntry( DriveEntry e )
    {
        if( !e.hasFeature( DriveEntry.CONTENT ) )
        {
            return AddType.none;
        }
        String fileName = e.getName();
        // The name is lowercased first, so "Data.ZIP" matches too.
        if( fileName.toLowerCase().endsWith( ".zip" ) )
        {
            return AddType.defaultAction;
        }
        return AddType.none;
    }

    @Override
    public boolean addForMultiSelection( DriveEntry folder )
    {
        return true;
    }

}
