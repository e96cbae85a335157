package com.inet.report.renderer.docx.models;

import java.util.Objects;

/**
 * The left and right indent of a paragraph in twips.
 */
public class Indents {

    private final int leftIndent;

    private final int rightIndent;

    /**
     * @param leftIndent the left indent in twips
     * @param rightIndent the right indent in twips
     */
    public Indents( int leftIndent, int rightIndent ) {
        this.leftIndent = leftIndent;
        this.rightIndent = rightIndent;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public int getRightIndent() {
        return rightIndent;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Indents && ((Indents)obj).leftIndent == leftIndent && ((Indents)obj).rightIndent == rightIndent;
    }

    @Override
    public int hashCode() {
        return Objects.hash( leftIndent, rightIndent );
    }
}
