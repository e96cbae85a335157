package com.inet.report.renderer.docx.files;

import com.inet.lib.util.StringFunctions;
import com.inet.report.renderer.docx.models.BulletStyle;
import com.inet.report.util.zip.ZipArchive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The numbering definitions of the lists (word/numbering.xml): one abstract definition and one instance per list.
 */
public class NumberingPart {

    @Nonnull
    private final ZipArchive archive;

    private final List<String> abstractNums = new ArrayList<>();

    private final List<String> nums = new ArrayList<>();

    private int lastNumId;

    private NumberingPart( @Nonnull ZipArchive archive ) {
        this.archive = archive;
    }

    /**
     * @param archive the package
     * @return the part; written at {@link #flush()}
     */
    @Nonnull
    public static NumberingPart create( @Nonnull ZipArchive archive ) {
        return new NumberingPart( archive );
    }

    /**
     * Returns the indent of a list level: 360 twips (a quarter inch) per level, counted from level 0.
     *
     * @param levelIndex the level, 0 based
     * @return the left indent of the level in twips
     */
    public static int levelIndent( int levelIndex ) {
        return 360 * (levelIndex + 1);
    }

    /**
     * @return a new numbering instance id (starting at 1)
     */
    public int nextNumId() {
        return ++lastNumId;
    }

    /**
     * Adds the definition of a list.
     *
     * @param numId the instance id from {@link #nextNumId()}
     * @param bullets the bullet of each level
     * @param starts the start number of each level
     */
    public void addList( int numId, @Nonnull BulletStyle[] bullets, @Nonnull int[] starts ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "<w:abstractNum w:abstractNumId=\"" ).append( numId ).append( "\"><w:multiLevelType w:val=\"multilevel\"/>" );
        for( int i = 0; i < bullets.length; i++ ) {
            BulletStyle bullet = bullets[i];
            sb.append( "<w:lvl w:ilvl=\"" ).append( i ).append( "\"><w:start w:val=\"" ).append( starts[i] ).append( "\"/>" );
            sb.append( "<w:numFmt w:val=\"" ).append( bullet.getNumFormat() ).append( "\"/>" );
            sb.append( "<w:lvlText w:val=\"" ).append( StringFunctions.encodeXML( bullet.getLevelText( i ) ) ).append( "\"/>" );
            sb.append( "<w:lvlJc w:val=\"left\"/><w:pPr><w:ind w:left=\"" ).append( levelIndent( i ) ).append( "\" w:hanging=\"360\"/></w:pPr>" );
            sb.append( "</w:lvl>" );
        }
        sb.append( "</w:abstractNum>" );
        abstractNums.add( sb.toString() );
        nums.add( "<w:num w:numId=\"" + numId + "\"><w:abstractNumId w:val=\"" + numId + "\"/></w:num>" );
    }

    /**
     * Writes the part.
     */
    public void flush() throws IOException {
        StringBuilder sb = new StringBuilder( Namespaces.XML_HEADER );
        sb.append( "<w:numbering xmlns:w=\"" ).append( Namespaces.W ).append( "\">" );
        // all abstract definitions come before the instances
        abstractNums.forEach( sb::append );
        nums.forEach( sb::append );
        sb.append( "</w:numbering>" );
        archive.addEntry( "word/numbering.xml", Namespaces.utf8( sb ) );
    }
}
