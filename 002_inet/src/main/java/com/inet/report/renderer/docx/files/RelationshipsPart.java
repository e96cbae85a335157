package com.inet.report.renderer.docx.files;

import com.inet.lib.util.StringFunctions;
import com.inet.report.util.zip.ZipArchive;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The relationships of the main document (word/_rels/document.xml.rels): the fixed parts, the pictures (written into
 * word/media when they are added, equal pictures once) and the external hyperlinks.
 */
public class RelationshipsPart {

    @Nonnull
    private final ZipArchive archive;

    private final StringBuilder relationships = new StringBuilder();

    private final Map<String, String> imageIds = new HashMap<>();

    private final Map<String, String> linkIds = new HashMap<>();

    private int lastId;

    private int imageCount;

    private RelationshipsPart( @Nonnull ZipArchive archive ) {
        this.archive = archive;
        add( "styles", "styles.xml", false );
        add( "numbering", "numbering.xml", false );
        add( "fontTable", "fontTable.xml", false );
        add( "settings", "settings.xml", false );
    }

    /**
     * @param archive the package
     * @return the part; written at {@link #flush()}
     */
    @Nonnull
    public static RelationshipsPart create( @Nonnull ZipArchive archive ) {
        return new RelationshipsPart( archive );
    }

    private String add( String type, String target, boolean external ) {
        String id = "rId" + (++lastId);
        relationships.append( "<Relationship Id=\"" ).append( id ).append( "\" Type=\"" ).append( Namespaces.REL_TYPE ).append( type );
        relationships.append( "\" Target=\"" ).append( StringFunctions.encodeXML( target ) ).append( '"' );
        if( external ) {
            relationships.append( " TargetMode=\"External\"" );
        }
        relationships.append( "/>" );
        return id;
    }

    /**
     * Adds a picture to the package.
     *
     * @param data the encoded picture
     * @return the relationship id for r:embed
     * @throws IOException if the picture can not be written
     */
    @Nonnull
    public String addImage( @Nonnull byte[] data ) throws IOException {
        String key = digest( data );
        String id = imageIds.get( key );
        if( id == null ) {
            String name = "media/image" + (++imageCount) + "." + extension( data );
            archive.addEntry( "word/" + name, data );
            id = add( "image", name, false );
            imageIds.put( key, id );
        }
        return id;
    }

    /**
     * Adds an external link target.
     *
     * @param url the target
     * @return the relationship id for r:id
     */
    @Nonnull
    public String addHyperlink( @Nonnull String url ) {
        return linkIds.computeIfAbsent( url, u -> add( "hyperlink", u, true ) );
    }

    /**
     * Returns the file extension of an encoded picture by its signature (png, jpeg, gif, bmp, otherwise emf).
     *
     * @param data the picture
     * @return the extension
     */
    @Nonnull
    static String extension( @Nonnull byte[] data ) {
        if( data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' ) {
            return "png";
        }
        if( data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 ) {
            return "jpeg";
        }
        if( data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' ) {
            return "gif";
        }
        if( data.length > 1 && data[0] == 'B' && data[1] == 'M' ) {
            return "bmp";
        }
        return "emf";
    }

    private static String digest( byte[] data ) {
        try {
            return Base64.getEncoder().encodeToString( MessageDigest.getInstance( "SHA-256" ).digest( data ) );
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Writes the part.
     */
    public void flush() throws IOException {
        StringBuilder sb = new StringBuilder( Namespaces.XML_HEADER );
        sb.append( "<Relationships xmlns=\"" ).append( Namespaces.REL ).append( "\">" ).append( relationships ).append( "</Relationships>" );
        archive.addEntry( "word/_rels/document.xml.rels", Namespaces.utf8( sb ) );
    }
}
