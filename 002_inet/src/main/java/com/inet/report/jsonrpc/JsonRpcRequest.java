package com.inet.report.jsonrpc;

import com.inet.annotations.JsonData;

/**
 * A JSON-RPC request: {"jsonrpc":"2.0","method":...,"params":...,"id":...}.
 */
@JsonData
public class JsonRpcRequest
{
    private String jsonrpc;

    private String method;

    private Object params;

    private Object id;

    /**
     * @return the protocol version, "2.0"
     */
    public String getJsonrpc()
    {
        return jsonrpc;
    }

    /**
     * @return the name of the called method
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * @return the parameters: a list or a map, or null
     */
    public Object getParams()
    {
        return params;
    }

    /**
     * @return the id of the call that the result repeats, null for a notification
     */
    public Object getId()
    {
        return id;
    }
}
