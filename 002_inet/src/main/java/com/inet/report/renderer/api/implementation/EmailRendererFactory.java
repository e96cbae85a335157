/*
 * Registers the "email" export. Its output is produced by an EmailDocumentWriter and sent as UTF-8
 * HTML through the inherited ExportAllCmd.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.email.EmailDocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for E-Mail
 */
public class EmailRendererFactory extends ExportAllCmd implements RendererFactory
{
    @Override
    public @Nonnull String getExtensionName()
    {
        return "email";
    }

    @Override
    public @Nullable String getDisplayName()
    {
        // A fixed label, not read from a message bundle.
        return "Email";
    }

    @Override
    public @Nullable String getInitFormat( @Nonnull String exportFormat )
    {
        // Null means no init format is set.
        return null;
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        return new EmailDocumentWriter();
    }

    @Override
    public @Nonnull String getMimeType()
    {
        // The MIME type fixes the charset to UTF-8.
        return "text/html; charset=utf-8";
    }
}
