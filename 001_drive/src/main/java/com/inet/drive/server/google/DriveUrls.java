package com.inet.drive.server.google;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A URL manager shared between the various drive entries and content.
 */
public interface DriveUrls {

    /**
     * Get the url string containing the base url plus the fields parameter.
     * @param id the id of the file where we request meta data 
     * @param parameters optional parameters added to the url string
     * @return the url
     */
    default @Nonnull String getFileUrl(@Nonnull String id, @Nullable String ...parameters) {
        StringBuilder sb = new StringBuilder("/drive/v3/files/");
        // An id of "/" or null maps to the Drive alias root.
        sb.append(!"/".equals(id)&&id != null ? (""+id) : "root");
        sb.append('?');
        // Limits the response to the fields GoogleResourceResponse reads. The capabilities/ prefix
        // selects sub fields.
        sb.append("fields=parents,id,modifiedTime,name,mimeType,size,capabilities/canDownload,capabilities/canDelete,capabilities/canRename,capabilities/canModifyContent,capabilities/canListChildren,capabilities/canAddChildren,capabilities/canRemoveChildren");
        // Each parameter is appended as given after '&', so callers pass encoded key=value pairs
        // such as "uploadType=media".
        if(parameters != null) {
            for(int i = 0; i < parameters.length; i++) {
                sb.append("&");
                sb.append(parameters[i]);
            }
        }
        return sb.toString();
    }
    
    /**
     * Get the upload url string containing the base url plus the fields parameter.
     * @param id the id of the file where we request meta data 
     * @param parameters optional parameters added to the url string
     * @return the url
     */
    default String getUploadUrl(String id, String... parameters) {
        // Same query as getFileUrl, but on the upload endpoint, which accepts a file body.
        StringBuilder sb = new StringBuilder("/upload/drive/v3/files/");
        sb.append(!"/".equals(id)&&id != null ? (""+id) : "root");
        sb.append('?');
        sb.append("fields=parents,id,modifiedTime,name,mimeType,size,capabilities/canDownload,capabilities/canDelete,capabilities/canRename,capabilities/canModifyContent,capabilities/canListChildren,capabilities/canAddChildren,capabilities/canRemoveChildren");
        if(parameters != null) {
            for(int i = 0; i < parameters.length; i++) {
                sb.append("&");
                sb.append(parameters[i]);
            }
        }
        return sb.toString();
    }

}
