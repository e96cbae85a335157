package com.inet.report.jsonrpc;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

/**
 * A JSON-RPC result: {"jsonrpc":"2.0","result":...,"id":...}.
 */
@JsonData
@JsonExcludeNull
public class JsonRpcResult
{
    private final String jsonrpc = "2.0";

    private final Object result;

    private final Object id;

    /**
     * Creates a result.
     * @param id the id of the request
     * @param result the result value
     */
    public JsonRpcResult( Object id, Object result )
    {
        this.id = id;
        this.result = result;
    }

    /**
     * @return the id of the request
     */
    public Object getId()
    {
        return id;
    }

    /**
     * @return the result value
     */
    public Object getResult()
    {
        return result;
    }
}
