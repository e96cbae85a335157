package com.inet.report.renderer.html.tree;

/**
 * The root of the group tree; the viewer shows its children at the top.
 */
public class RootTreeLevel extends TreeLevel
{
    private final String name  = "root";

    private final String url   = "";

    private final String align = "top";
}
