package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;

/**
 * Listener to monitor the size of an incoming upload stream.
 */
@InternalApi
public interface UploadListener {

    /**
     * Indicate the number of bytes uploaded so far.
     * 
     * @param size the uploaded size
     */
    void uploadSize( long size );
}
