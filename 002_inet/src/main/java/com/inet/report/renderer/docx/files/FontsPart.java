package com.inet.report.renderer.docx.files;

import com.inet.report.util.zip.ZipArchive;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The font table of the document (word/fontTable.xml); the fonts are named by the character styles, so the table
 * stays empty. It also hands out the relationship ids of the hyperlinks of the
 * text, from the relationships of the main document that it is linked to.
 */
public class FontsPart {

    @Nonnull
    private final ZipArchive archive;

    private RelationshipsPart relationships;

    private FontsPart( @Nonnull ZipArchive archive ) {
        this.archive = archive;
    }

    /**
     * @param archive the package
     * @return the part; written at {@link #flush()}
     */
    @Nonnull
    public static FontsPart create( @Nonnull ZipArchive archive ) {
        return new FontsPart( archive );
    }

    /**
     * Links the relationships of the main document, which get the hyperlinks.
     *
     * @param relationships the relationships part
     */
    public void setRelationships( @Nonnull RelationshipsPart relationships ) {
        this.relationships = relationships;
    }

    /**
     * Returns the relationship id of a hyperlink target.
     *
     * @param target the URL
     * @return the id for r:id
     */
    @Nonnull
    public String relationshipId( @Nonnull String target ) {
        if( relationships == null ) {
            throw new IllegalStateException( "No relationships part linked." );
        }
        return relationships.addHyperlink( target );
    }

    /**
     * Writes the part.
     */
    public void flush() throws IOException {
        StringBuilder sb = new StringBuilder( Namespaces.XML_HEADER );
        sb.append( "<w:fonts xmlns:w=\"" ).append( Namespaces.W ).append( "\">" );
        sb.append( "</w:fonts>" );
        archive.addEntry( "word/fontTable.xml", Namespaces.utf8( sb ) );
    }
}
