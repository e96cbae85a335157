package com.inet.report.jsonrpc;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Reader;
import java.io.Writer;

/**
 * A PacketHandler for JsonRPC request.
 */
@InternalApi
public interface JsonRpcPacketHandler
{
    /**
     * A Json instance to avoid object creation in every call.
     */
    Json JSON = new Json();

    /**
     * Getting command that this handler supports.
     * @return the command name
     */
    String getCommand();

    /**
     * Executing the packet. First the packet has to be converted into a JsonRpcRequest. The return result is encoded
     * into the output stream.
     * @param request Http request
     * @param jsonData reader to get the data
     * @param out write the result of the method
     * @throws Throwable if there was an exception
     * @see #JSON
     */
    void handle( HttpServletRequest request, Reader jsonData, Writer out ) throws Throwable;
}
