package com.inet.report.renderer.docx.writers;

import com.inet.lib.util.StringFunctions;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.files.FontsPart;
import com.inet.report.renderer.docx.files.RelationshipsPart;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.ParagraphWriter;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes the DrawingML pieces that pictures, text boxes and lines share: position, properties, transform, fill,
 * outline and shadow. It numbers the shapes and registers pictures and links with the relationships of the document.
 */
public class DrawingWriter
{
	/**
	 * The target that runs and drawings are written into.
	 */
	public interface RunTarget
	{
		/**
		 * Writes markup or encoded text.
		 *
		 * @param s the text, already XML-encoded
		 */
		void writeText( String s ) throws IOException;

		/**
		 * @return the stream behind the target
		 */
		OutputStream getOutputStream();

		/**
		 * @return the count of bytes written so far
		 */
		int getSize();

		/**
		 * Writes markup.
		 *
		 * @param s the markup
		 */
		default void append( String s ) throws IOException
		{
			writeText( s );
		}

		/**
		 * @return the stream behind the target, to copy finished content into it
		 */
		default OutputStream getWriter()
		{
			return getOutputStream();
		}
	}

	@Nonnull
	private final FontsPart fontsPart;

	@Nonnull
	private final RelationshipsPart relationshipsPart;

	private final RelativeHeightTracker relativeHeightTracker = new RelativeHeightTracker();

	private int lastShapeId;

	/**
	 * @param fontsPart the font table, which hands out the ids of text hyperlinks
	 * @param relationshipsPart the relationships of the document, which get pictures and links
	 */
	public DrawingWriter( @Nonnull FontsPart fontsPart, @Nonnull RelationshipsPart relationshipsPart )
	{
		this.fontsPart = fontsPart;
		this.relationshipsPart = relationshipsPart;
		fontsPart.setRelationships( relationshipsPart );
	}

	/**
	 * @return a new id for a drawing object, unique in the document
	 */
	public int nextShapeId()
	{
		return ++lastShapeId;
	}

	@Nonnull
	public RelativeHeightTracker getRelativeHeightTracker()
	{
		return relativeHeightTracker;
	}

	/**
	 * Registers a picture.
	 *
	 * @param data the encoded picture
	 * @return the relationship id for r:embed
	 */
	@Nonnull
	public String addImage( @Nonnull byte[] data ) throws IOException
	{
		return relationshipsPart.addImage( data );
	}

	/**
	 * Writes the position and size of an anchored drawing: relative to the cell (column and paragraph) inside a table,
	 * otherwise relative to the page margins.
	 */
	public void writePosition( int emuX, int emuY, int emuWidth, int emuHeight, boolean inCell, @Nonnull RunTarget target ) throws IOException
	{
		target.append( "<wp:simplePos x=\"0\" y=\"0\"/>" );
		target.append( "<wp:positionH relativeFrom=\"" );
		target.append( inCell ? "column" : "margin" );
		target.append( "\"><wp:posOffset>" );
		target.append( String.valueOf( emuX ) );
		target.append( "</wp:posOffset></wp:positionH>" );
		target.append( "<wp:positionV relativeFrom=\"" );
		target.append( inCell ? "paragraph" : "margin" );
		target.append( "\"><wp:posOffset>" );
		target.append( String.valueOf( emuY ) );
		target.append( "</wp:posOffset></wp:positionV>" );
		writeExtent( emuWidth, emuHeight, target );
	}

	/**
	 * Writes the size of a drawing.
	 */
	void writeExtent( int emuWidth, int emuHeight, @Nonnull RunTarget target ) throws IOException
	{
		target.append( "<wp:extent cx=\"" );
		target.append( String.valueOf( Math.max( emuWidth, 0 ) ) );
		target.append( "\" cy=\"" );
		target.append( String.valueOf( Math.max( emuHeight, 0 ) ) );
		target.append( "\"/><wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>" );
	}

	/**
	 * Writes the properties of a drawing object: id, name, tool tip and link.
	 */
	public void writeDocProperties( int id, @Nonnull String name, @Nullable Hyperlink link, @Nonnull RunTarget target ) throws IOException
	{
		target.append( "<wp:docPr id=\"" );
		target.append( String.valueOf( id ) );
		target.append( "\" name=\"" );
		target.append( name + " " + id );
		target.append( "\"" );
		if( link != null && link.getToolTip() != null ) {
			target.append( " descr=\"" );
			target.append( StringFunctions.encodeXML( link.getToolTip() ) );
			target.append( "\"" );
		}
		if( link != null && link.getUrl() != null ) {
			target.append( "><a:hlinkClick xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" r:id=\"" );
			target.append( fontsPart.relationshipId( link.getUrl() ) );
			target.append( "\"/></wp:docPr>" );
		} else {
			target.append( "/>" );
		}
	}

	/**
	 * Writes the transform of a shape: its size and rotation.
	 */
	public void writeTransform( int emuWidth, int emuHeight, @Nullable ParagraphWriter.Rotation rotation, @Nonnull RunTarget target ) throws IOException
	{
		target.append( "<a:xfrm" );
		if( rotation != null && rotation != ParagraphWriter.Rotation.NO_ROTATION ) {
			target.append( " rot=\"" );
			target.append( String.valueOf( rotation.getAngleEmu() ) );
			target.append( "\"" );
		}
		target.append( "><a:off x=\"0\" y=\"0\"/><a:ext cx=\"" );
		target.append( String.valueOf( Math.max( emuWidth, 0 ) ) );
		target.append( "\" cy=\"" );
		target.append( String.valueOf( Math.max( emuHeight, 0 ) ) );
		target.append( "\"/></a:xfrm>" );
	}

	/**
	 * Writes a solid fill, or no fill for the color -1.
	 */
	public void writeSolidFill( int color, @Nonnull RunTarget target ) throws IOException
	{
		if( color == -1 ) {
			target.append( "<a:noFill/>" );
			return;
		}
		target.append( "<a:solidFill>" );
		writeColor( color, target );
		target.append( "</a:solidFill>" );
	}

	private void writeColor( int color, @Nonnull RunTarget target ) throws IOException
	{
		target.append( "<a:srgbClr val=\"" );
		target.append( DocxUtils.toHexColor( color ) );
		int alpha = DocxUtils.alphaPercent( color );
		if( alpha > 0 && alpha < 100 ) {
			// a:alpha is given in thousandths of a percent
			target.append( "\"><a:alpha val=\"" );
			target.append( String.valueOf( alpha * 1000 ) );
			target.append( "\"/></a:srgbClr>" );
		} else {
			target.append( "\"/>" );
		}
	}

	/**
	 * Converts a border style of the report (0 none, 1 single, 2 double, 3 dashed, 4 dotted) to the width of its
	 * outline in twips.
	 *
	 * @param style the border style
	 * @return the outline width in twips, 0 for no border
	 */
	public int convertBorderStyle( int style )
	{
		switch( style ) {
			case 0:
				return 0;
			case 2:
				return 45;
			default:
				return 15;
		}
	}

	/**
	 * Writes the outline of a shape.
	 *
	 * @param color the border color
	 * @param style the border style of the report
	 * @param width the outline width from {@link #convertBorderStyle(int)}
	 */
	public void writeOutline( int color, int style, int width, @Nonnull RunTarget target ) throws IOException
	{
		if( !isBorderVisible( color, style ) || width <= 0 ) {
			target.append( "<a:ln><a:noFill/></a:ln>" );
			return;
		}
		target.append( "<a:ln w=\"" );
		target.append( String.valueOf( DocxUtils.toEmu( width ) ) );
		target.append( style == 2 ? "\" cmpd=\"dbl\">" : "\">" );
		writeSolidFill( color, target );
		if( style == 3 ) {
			target.append( "<a:prstDash val=\"dash\"/>" );
		} else if( style == 4 ) {
			target.append( "<a:prstDash val=\"sysDot\"/>" );
		}
		target.append( "</a:ln>" );
	}

	/**
	 * Writes a shadow to the bottom right in the color.
	 */
	public void writeShadow( @Nonnull RunTarget target, int color ) throws IOException
	{
		target.append( "<a:effectLst><a:outerShdw blurRad=\"0\" dist=\"38100\" dir=\"2700000\" algn=\"tl\" rotWithShape=\"0\">" );
		writeColor( color == -1 ? 0xFF000000 : color, target );
		target.append( "</a:outerShdw></a:effectLst>" );
	}

	/**
	 * @param color the border color
	 * @param style the border style, 0 for none
	 * @return true if the border is drawn
	 */
	public boolean isBorderVisible( int color, int style )
	{
		return style != 0 && color != -1;
	}
}
