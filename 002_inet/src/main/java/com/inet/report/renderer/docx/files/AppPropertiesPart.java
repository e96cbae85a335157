package com.inet.report.renderer.docx.files;

import com.inet.lib.util.StringFunctions;
import com.inet.report.util.zip.ZipArchive;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The extended properties of the package (docProps/app.xml): the application that wrote the document.
 */
public class AppPropertiesPart {

    private AppPropertiesPart() {
    }

    /**
     * Writes the part.
     *
     * @param applicationName the name of the writing application
     * @param archive the package
     * @throws IOException if writing fails
     */
    public static void write( @Nonnull String applicationName, @Nonnull ZipArchive archive ) throws IOException {
        StringBuilder sb = new StringBuilder( Namespaces.XML_HEADER );
        sb.append( "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\">" );
        sb.append( "<Application>" ).append( StringFunctions.encodeXML( applicationName ) ).append( "</Application>" );
        sb.append( "</Properties>" );
        archive.addEntry( "docProps/app.xml", Namespaces.utf8( sb ) );
    }
}
