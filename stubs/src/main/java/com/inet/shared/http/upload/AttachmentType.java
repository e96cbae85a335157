// Stand-in for the host platform: the kind of an uploaded file.
package com.inet.shared.http.upload;

/**
 * Kind of an uploaded file.
 */
public enum AttachmentType
{
    /** A file attachment. */
    Attachment,
    /** An inline image. */
    Inline
}
