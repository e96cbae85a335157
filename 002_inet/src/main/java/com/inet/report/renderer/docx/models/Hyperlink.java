package com.inet.report.renderer.docx.models;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A link target and its tool tip, as elements of the document carry them.
 */
public class Hyperlink {

    @Nullable
    private final String url;

    @Nullable
    private final String toolTip;

    private Hyperlink( @Nullable String url, @Nullable String toolTip ) {
        this.url = url;
        this.toolTip = toolTip;
    }

    /**
     * Creates a link if there is anything to link or to show.
     *
     * @param url the link target, may be null or empty
     * @param toolTip the tool tip, may be null or empty
     * @return the link, null if both are empty
     */
    @Nullable
    public static Hyperlink create( @Nullable String url, @Nullable String toolTip ) {
        boolean noUrl = url == null || url.isEmpty();
        boolean noTip = toolTip == null || toolTip.isEmpty();
        if( noUrl && noTip ) {
            return null;
        }
        return new Hyperlink( noUrl ? null : url, noTip ? null : toolTip );
    }

    /**
     * Creates a link; like {@link #create(String, String)}, it is null if there is neither a target nor a tool tip.
     *
     * @param url the link target
     * @param toolTip the tool tip
     * @return the link or null
     */
    @Nullable
    public static Hyperlink of( @Nullable String url, @Nullable String toolTip ) {
        return create( url, toolTip );
    }

    /**
     * @return the link target, null if the element only has a tool tip
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * @return the tool tip, null if none
     */
    @Nullable
    public String getToolTip() {
        return toolTip;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof Hyperlink) ) {
            return false;
        }
        Hyperlink other = (Hyperlink)obj;
        return Objects.equals( url, other.url ) && Objects.equals( toolTip, other.toolTip );
    }

    @Override
    public int hashCode() {
        return Objects.hash( url, toolTip );
    }
}
