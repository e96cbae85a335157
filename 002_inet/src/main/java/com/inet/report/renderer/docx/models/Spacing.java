package com.inet.report.renderer.docx.models;

import java.util.Objects;

/**
 * The line spacing of a paragraph: exact (in twips) or a multiple of the single line height.
 */
public class Spacing {

    /** the w:line value: twips for an exact spacing, 240ths of a line for a multiple */
    private final int line;

    private final boolean exact;

    private Spacing( int line, boolean exact ) {
        this.line = line;
        this.exact = exact;
    }

    /**
     * @param twips the line height in twips
     * @return an exact spacing
     */
    public static Spacing fromTwips( int twips ) {
        return new Spacing( twips, true );
    }

    /**
     * @param multiple the line height as a multiple of a single line, for example 1.5
     * @return a relative spacing
     */
    public static Spacing fromMultiple( double multiple ) {
        return new Spacing( (int)Math.round( multiple * 240 ), false );
    }

    /**
     * @return the value of w:line
     */
    public int getLine() {
        return line;
    }

    /**
     * @return the value of w:lineRule: "exact" or "auto"
     */
    public String getLineRule() {
        return exact ? "exact" : "auto";
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Spacing && ((Spacing)obj).line == line && ((Spacing)obj).exact == exact;
    }

    @Override
    public int hashCode() {
        return Objects.hash( line, exact );
    }
}
