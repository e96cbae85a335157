/*
 * Registers a multi-entry selection with EntryDownloadHandler and returns the generated
 * "download_" id; the client then requests drive.download with that id as the entry parameter to
 * receive the selection as download.zip.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.webgui.server.data.MultipleEntriesRequest;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Server side rest endpoint to provide downloads.
 */
public class MultiDownloadHandler extends ServiceMethod<MultipleEntriesRequest, SingleIDData>
{

    @Override
    public SingleIDData invoke( HttpServletRequest req, HttpServletResponse res, MultipleEntriesRequest data )
        throws IOException
    {
        return new SingleIDData( EntryDownloadHandler.registerRequest( data ) );
    }

    @Override
    public String getMethodName()
    {
        return "drive.downloadmulti";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }
}
