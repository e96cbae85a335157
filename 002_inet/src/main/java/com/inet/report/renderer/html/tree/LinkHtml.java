package com.inet.report.renderer.html.tree;

/**
 * The text of a group in the group tree and the id of its anchor in the page.
 */
public class LinkHtml
{
    private final String name;

    private final String anchor;

    /**
     * @param name the display text of the group
     * @param anchor the id of the anchor element, like "G1-2"
     */
    LinkHtml( String name, String anchor )
    {
        this.name = name;
        this.anchor = anchor;
    }
}
