/*
 * Decides whether the zip action is offered in the context menu. A single entry with content whose
 * name ends in ".zip" (any case) gets none, and any other single entry gets the normal entry. A
 * multi-selection is always offered the action.
 */
package com.inet.drive.webgui.server.actions.zip;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ZipContextMenuExtension extends AbstractContextMenuExtension
{

    public ZipContextMenuExtension()
    {
        super( "zip", "drive.zip", 200 );
    }

    @Override
    public ContextMenuExtension.AddType addForEntry( @Nonnull DriveEntry e )
    {
        // for ZIP files, we add none.
        if( e.hasFeature( Content.class ) && e.getName().toLowerCase().endsWith( ".zip" ) )
        {
            return ContextMenuExtension.AddType.none;
        }
        return ContextMenuExtension.AddType.normal;
    }

    @Override
    public boolean addForMultiSelection( @Nullable DriveEntry folder )
    {
        // Returns true even when the folder argument is null, so no selection ever hides the
        // action.
        return true;
    }
}
