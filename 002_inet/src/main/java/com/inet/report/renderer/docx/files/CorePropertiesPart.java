/*
 * Builds the core-properties XML of the package as a string and stores it in the archive as
 * docProps/core.xml. write emits the root with its namespaces, then one element per non-empty text
 * property through element, and finally the creation time. A DocumentProperties whose texts are
 * all null still yields a part, holding only the created element.
 */
package com.inet.report.renderer.docx.files;

import com.inet.lib.util.StringFunctions;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.util.zip.ZipArchive;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The core properties of the package (docProps/core.xml): title, subject, author, keywords, description, creation
 * time.
 */
public class CorePropertiesPart {

    private CorePropertiesPart() {
    }

    /**
     * Writes the part.
     *
     * @param properties the properties
     * @param archive the package
     * @throws IOException if writing fails
     */
    public static void write( @Nonnull DocumentProperties properties, @Nonnull ZipArchive archive ) throws IOException {
        StringBuilder sb = new StringBuilder( Namespaces.XML_HEADER );
        sb.append( "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\"" );
        sb.append( " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\"" );
        sb.append( " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" );
        element( sb, "dc:title", properties.getTitle() );
        element( sb, "dc:subject", properties.getSubject() );
        element( sb, "dc:creator", properties.getCreator() );
        element( sb, "cp:keywords", properties.getKeywords() );
        element( sb, "dc:description", properties.getDescription() );
        // The creation time becomes an ISO-8601 UTC string cut to whole seconds, as W3CDTF
        // expects; for example 1500 ms after the epoch gives 1970-01-01T00:00:01Z.
        String created = Instant.ofEpochMilli( properties.getCreated().getTime() ).truncatedTo( ChronoUnit.SECONDS ).toString();
        sb.append( "<dcterms:created xsi:type=\"dcterms:W3CDTF\">" ).append( created ).append( "</dcterms:created>" );
        sb.append( "</cp:coreProperties>" );
        archive.addEntry( "docProps/core.xml", Namespaces.utf8( sb ) );
    }

    private static void element( StringBuilder sb, String name, @Nullable String value ) {
        // A null or empty value writes no element at all rather than an empty one. Only the value
        // is XML-escaped; the element name is appended as given.
        if( value != null && !value.isEmpty() ) {
            sb.append( '<' ).append( name ).append( '>' ).append( StringFunctions.encodeXML( value ) ).append( "</" ).append( name ).append( '>' );
        }
    }
}
