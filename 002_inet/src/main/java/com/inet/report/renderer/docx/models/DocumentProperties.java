package com.inet.report.renderer.docx.models;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * The core properties of a document (docProps/core.xml): title, subject, author, keywords, description and dates.
 */
public class DocumentProperties {

    private final String title;

    private final String subject;

    private final String creator;

    private final String keywords;

    private final String description;

    private final Date created;

    /**
     * @param title the title, may be null
     * @param subject the subject, may be null
     * @param creator the author, may be null
     * @param keywords the keywords, may be null
     * @param description the comments, may be null
     * @param created the creation time, null for now
     */
    public DocumentProperties( @Nullable String title, @Nullable String subject, @Nullable String creator, @Nullable String keywords,
                               @Nullable String description, @Nullable Date created ) {
        this.title = title;
        this.subject = subject;
        this.creator = creator;
        this.keywords = keywords;
        this.description = description;
        this.created = created != null ? created : new Date();
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getSubject() {
        return subject;
    }

    @Nullable
    public String getCreator() {
        return creator;
    }

    @Nullable
    public String getKeywords() {
        return keywords;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public Date getCreated() {
        return created;
    }
}
