package com.inet.report.renderer.html.viewer;

import com.inet.annotations.PublicApi;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;

import java.net.URL;

/**
 * The JavaScript resource file holding all JavaScript files necessary for the HTML viewer.
 *
 */
@PublicApi
public class HTMLViewerScriptResource extends CombinedFileDescription
{

    /**
     * Shared by every fileDescription call that does not pass a priority. Each call takes the
     * current value and advances it, so the first gets 5000 and the next 5001.
     */
    private static int nextPriority = 5000;

    private HTMLViewerScriptResource( FileCombiner.CombinedFile resource, int priority )
    {
        // Name and key are both HTMLVIEWER_SCRIPTS, so every description built here targets the
        // same combined resource.
        super( HTMLViewer.HTMLVIEWER_SCRIPTS, priority, HTMLViewer.HTMLVIEWER_SCRIPTS, resource );
    }

    /**
     * Create a JavaScript file for the HTML viewer.
     * 
     * @param resource single resource file containing several JavaScript files
     * @return A resource for the file combiner. The Priority start at 5000 and is incremented for each created resource.
     */
    public static HTMLViewerScriptResource fileDescription( URL resource )
    {
        // Goes through the varargs overload, so this call also takes a new priority.
        return fileDescription( new URL[]
        {
            resource
        } );
    }

    /**
     * Create a JavaScript file for the HTML viewer.
     * 
     * @param resources resource files containing combined JavaScript files
     * @return A resource for the file combiner. The Priority start at 5000 and is incremented for each created resource.
     */
    public static HTMLViewerScriptResource fileDescription( URL... resources )
    {
        return fileDescription( nextPriority++, resources );
    }

    /**
     * Create a JavaScript file for the HTML viewer.
     * 
     * @param priority the priority in the combined file.
     * @param resources resource files containing combined JavaScript files
     * @return A resource for the file combiner.
     */
    public static HTMLViewerScriptResource fileDescription( int priority, URL... resources )
    {
        // Starts empty and receives only the non-null URLs. Null entries are logged and skipped,
        // so all-null input still yields a description with no content.
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        for( URL res : resources )
        {
            if( res == null )
            {
                LogManager.getApplicationLogger().error( "Can not load HTML Viewer Javascript resource:" + res );
                continue;
            }
            file.add( res );
        }
        return new HTMLViewerScriptResource( file, priority );

    }
}
