package com.inet.drive.webgui.server.handler;

import com.inet.drive.webgui.server.data.MultipleEntriesRequest;
import com.inet.drive.webgui.server.data.SingleIDData;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * First step of a multi-entry download. The request is stored and an id returned; the client then
 * calls drive.download with entry set to that id to get the zip.
 */
public class DownloadMultiMethod extends ServiceMethod<MultipleEntriesRequest, SingleIDData>
{

    /**
     * Register the selected entries for a later download.
     * 
     * @param request the request
     * @param response the response
     * @param req the download request
     * @return the id to download the selected entries
     * @throws IOException a io error
     */
    public SingleIDData prepareDownload( HttpServletRequest request, HttpServletResponse response,
                                         MultipleEntriesRequest req )
            throws IOException
    {
        // Nothing is resolved here. The selection and any conflicts are evaluated only when the
        // download is served.
        return new SingleIDData( DownloadMethod.registerRequest( req ) );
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

    @Override
    public SingleIDData invoke( HttpServletRequest request, HttpServletResponse response, MultipleEntriesRequest input )
            throws IOException
    {
        return prepareDownload( request, response, input );
    }
}
