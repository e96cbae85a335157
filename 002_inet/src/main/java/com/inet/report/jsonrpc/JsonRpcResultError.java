package com.inet.report.jsonrpc;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

/**
 * A JSON-RPC error result: {"jsonrpc":"2.0","error":{"code":...,"message":...},"id":...}.
 */
@JsonData
@JsonExcludeNull
public class JsonRpcResultError extends JsonRpcResult
{
    private final Error error;

    /**
     * The error object.
     */
    @JsonData
    public static class Error
    {
        private final int    code;

        private final String message;

        Error( int code, String message )
        {
            this.code = code;
            this.message = message;
        }

        /**
         * @return the error code
         */
        public int getCode()
        {
            return code;
        }

        /**
         * @return the message
         */
        public String getMessage()
        {
            return message;
        }
    }

    /**
     * Creates an error result.
     * @param id the id of the request, null if unknown
     * @param code the error code
     * @param message the message
     */
    public JsonRpcResultError( Object id, int code, String message )
    {
        super( id, null );
        this.error = new Error( code, message );
    }

    /**
     * @return the error
     */
    public Error getError()
    {
        return error;
    }
}
