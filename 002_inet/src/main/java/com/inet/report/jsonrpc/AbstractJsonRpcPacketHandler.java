package com.inet.report.jsonrpc;

import com.inet.lib.json.JsonTypeResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Base class for packet handlers that parse the request into a JsonRpcRequest and serialize the JsonRpcResult.
 */
public abstract class AbstractJsonRpcPacketHandler implements JsonRpcPacketHandler
{

    /**
     * The type resolver used when parsing the request.
     */
    private final JsonTypeResolver typeResolver;

    /**
     * @param typeResolver the resolver or null
     */
    public AbstractJsonRpcPacketHandler( JsonTypeResolver typeResolver )
    {
        this.typeResolver = typeResolver;
    }

    @Override
    public final void handle( HttpServletRequest request, Reader jsonData, Writer out ) throws IOException
    {
        // Parsing, the typed handle call and serialization always run in this order. The method is
        // final, so subclasses only supply the typed handle below. The resolver given to the
        // parser may be null.
        JsonRpcRequest jsonRpcRequest = JSON.fromJson( jsonData, JsonRpcRequest.class, typeResolver );
        JsonRpcResult result = handle( request, jsonRpcRequest );
        JSON.toJson( result, out );
    }

    /**
     * @param request the http servlet request
     * @param jsonRpcRequest the parsed json request
     * @return the result
     */
    protected abstract JsonRpcResult handle( HttpServletRequest request, JsonRpcRequest jsonRpcRequest );
}
