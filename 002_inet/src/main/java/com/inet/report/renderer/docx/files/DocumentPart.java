/*
 * Writes the two package-level entries, [Content_Types].xml and _rels/.rels. create only stores
 * the archive; nothing is written until flush, which produces both entries in one go. The content
 * types map relationships, generic XML and five picture formats by file extension, and override
 * the main document, styles, numbering, font table, settings and both properties parts by part
 * name. The package relationships point at document.xml, core.xml and app.xml with the fixed ids
 * rId1 to rId3.
 */
package com.inet.report.renderer.docx.files;

import com.inet.report.util.zip.ZipArchive;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The package frame: the content types ([Content_Types].xml) and the package relationships (_rels/.rels) that name
 * the main document and the properties.
 */
public class DocumentPart {

    /**
     * Common prefix of the Office Open XML content types; each use appends its own suffix, e.g. CT
     * + "extended-properties+xml".
     */
    private static final String CT = "application/vnd.openxmlformats-officedocument.";

    @Nonnull
    private final ZipArchive archive;

    private DocumentPart( @Nonnull ZipArchive archive ) {
        this.archive = archive;
    }

    /**
     * @param archive the package
     * @return the part; written at {@link #flush()}
     */
    @Nonnull
    public static DocumentPart create( @Nonnull ZipArchive archive ) {
        return new DocumentPart( archive );
    }

    /**
     * Writes the content types and the package relationships.
     */
    public void flush() throws IOException {
        StringBuilder types = new StringBuilder( Namespaces.XML_HEADER );
        types.append( "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">" );
        types.append( "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>" );
        types.append( "<Default Extension=\"xml\" ContentType=\"application/xml\"/>" );
        // Pictures are typed by file extension, so no picture entry needs an override of its own;
        // only the png, jpeg, gif, bmp and emf extensions are covered here.
        types.append( "<Default Extension=\"png\" ContentType=\"image/png\"/>" );
        types.append( "<Default Extension=\"jpeg\" ContentType=\"image/jpeg\"/>" );
        types.append( "<Default Extension=\"gif\" ContentType=\"image/gif\"/>" );
        types.append( "<Default Extension=\"bmp\" ContentType=\"image/bmp\"/>" );
        types.append( "<Default Extension=\"emf\" ContentType=\"image/x-emf\"/>" );
        // Overrides name parts by absolute path with a leading slash and take precedence over the
        // extension defaults above.
        override( types, "/word/document.xml", CT + "wordprocessingml.document.main+xml" );
        override( types, "/word/styles.xml", CT + "wordprocessingml.styles+xml" );
        override( types, "/word/numbering.xml", CT + "wordprocessingml.numbering+xml" );
        override( types, "/word/fontTable.xml", CT + "wordprocessingml.fontTable+xml" );
        override( types, "/word/settings.xml", CT + "wordprocessingml.settings+xml" );
        override( types, "/docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml" );
        override( types, "/docProps/app.xml", CT + "extended-properties+xml" );
        types.append( "</Types>" );
        archive.addEntry( "[Content_Types].xml", Namespaces.utf8( types ) );

        StringBuilder rels = new StringBuilder( Namespaces.XML_HEADER );
        rels.append( "<Relationships xmlns=\"" ).append( Namespaces.REL ).append( "\">" );
        // Relationship targets here are relative to the package root and have no leading slash,
        // unlike the override part names. The ids only need to be unique within this file.
        rels.append( "<Relationship Id=\"rId1\" Type=\"" ).append( Namespaces.REL_TYPE ).append( "officeDocument\" Target=\"word/document.xml\"/>" );
        rels.append( "<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties\" Target=\"docProps/core.xml\"/>" );
        rels.append( "<Relationship Id=\"rId3\" Type=\"" ).append( Namespaces.REL_TYPE ).append( "extended-properties\" Target=\"docProps/app.xml\"/>" );
        rels.append( "</Relationships>" );
        archive.addEntry( "_rels/.rels", Namespaces.utf8( rels ) );
    }

    /**
     * The part name and the content type are appended without XML escaping; every call in flush
     * passes constant strings.
     */
    private static void override( StringBuilder sb, String part, String type ) {
        sb.append( "<Override PartName=\"" ).append( part ).append( "\" ContentType=\"" ).append( type ).append( "\"/>" );
    }
}
