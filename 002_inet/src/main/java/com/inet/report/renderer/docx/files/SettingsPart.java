package com.inet.report.renderer.docx.files;

import com.inet.report.util.zip.ZipArchive;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The document settings (word/settings.xml): default tab stop and compatibility with current Word versions.
 */
public class SettingsPart {

    private SettingsPart() {
    }

    /**
     * Writes the part.
     *
     * @param archive the package
     * @throws IOException if writing fails
     */
    public static void write( @Nonnull ZipArchive archive ) throws IOException {
        StringBuilder sb = new StringBuilder( Namespaces.XML_HEADER );
        sb.append( "<w:settings xmlns:w=\"" ).append( Namespaces.W ).append( "\">" );
        sb.append( "<w:defaultTabStop w:val=\"720\"/>" );
        sb.append( "<w:compat><w:compatSetting w:name=\"compatibilityMode\" w:uri=\"http://schemas.microsoft.com/office/word\" w:val=\"15\"/></w:compat>" );
        sb.append( "</w:settings>" );
        archive.addEntry( "word/settings.xml", Namespaces.utf8( sb ) );
    }
}
