package com.inet.report.renderer.html.tree;

/**
 * A group in the group tree: its link (text and anchor) and its subgroups.
 */
public class GroupNode extends TreeLevel
{
    /** the URL of the page that shows the group, "" for the current page */
    private final String url;

    private final String target;

    private LinkHtml     link;

    /**
     * @param url the URL of the page that shows the group
     * @param target the link target
     */
    GroupNode( String url, String target )
    {
        this.url = url == null ? "" : url;
        this.target = target;
    }

    /**
     * @param link the text and anchor of the group
     */
    void setLink( LinkHtml link )
    {
        this.link = link;
    }
}
