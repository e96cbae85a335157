// Stand-in for the host platform: an extension that resolves URLs of its protocol to StorageEntries.
package com.inet.persistence;

import java.net.URL;

import javax.annotation.Nullable;

import com.inet.plugin.NamedExtension;

/**
 * Resolves storage URLs.
 */
public interface StorageResolver extends NamedExtension
{
    /**
     * @param url the URL
     * @return the entry, or null if this resolver does not serve it
     */
    @Nullable
    StorageEntry resolve( URL url );
}
