package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.models.Hyperlink;
import com.inet.report.renderer.docx.models.ImageElement;
import com.inet.report.renderer.docx.models.ParagraphWriter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Writes pictures as drawings into an open run: placed at their bounds on the page (anchored), or in the text flow
 * (inline).
 */
public class ElementWriter
{
	private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";

	private static final String PIC = "http://schemas.openxmlformats.org/drawingml/2006/picture";

	@Nonnull
	private final DrawingWriter drawingWriter;

	/**
	 * @param drawingWriter the shared drawing helpers
	 */
	public ElementWriter( @Nonnull DrawingWriter drawingWriter )
	{
		this.drawingWriter = drawingWriter;
	}

	/**
	 * Writes a picture element at its bounds, cropped to the visible part of the image, with background, border and
	 * link.
	 *
	 * @param element the picture
	 * @param target the run target (inside an open run)
	 */
	public void writeElement( @Nonnull ImageElement element, @Nonnull DrawingWriter.RunTarget target ) throws IOException
	{
		writeAnchored( element, DocxUtils.computeCropOffsets( element.getBounds(), element.getImgBounds() ), target );
	}

	/**
	 * Writes drawn graphics at their bounds, uncropped.
	 *
	 * @param element the graphics as picture
	 * @param target the run target (inside an open run)
	 */
	public void writeMetafile( @Nonnull ImageElement element, @Nonnull DrawingWriter.RunTarget target ) throws IOException
	{
		writeAnchored( element, null, target );
	}

	private void writeAnchored( @Nonnull ImageElement element, @Nullable DocxUtils.CropOffsets crop, @Nonnull DrawingWriter.RunTarget target ) throws IOException
	{
		byte[] data = encode( element.getData(), element.getImage() );
		if( data == null ) {
			return;
		}
		String imageId = drawingWriter.addImage( data );
		int id = drawingWriter.nextShapeId();
		int relativeHeight = drawingWriter.getRelativeHeightTracker().getRelativeHeight( RelativeHeightTracker.ShapeType.OTHER_ELEMENT );
		Rectangle bounds = element.getBounds();
		int emuWidth = DocxUtils.toEmu( bounds.width );
		int emuHeight = DocxUtils.toEmu( bounds.height );

		target.append( "<w:drawing>" );
		target.append( "<wp:anchor distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\" simplePos=\"0\" relativeHeight=\"" );
		target.append( String.valueOf( relativeHeight ) );
		target.append( "\" behindDoc=\"0\" locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">" );
		drawingWriter.writePosition( DocxUtils.toEmu( bounds.x ), DocxUtils.toEmu( bounds.y ), emuWidth, emuHeight, false, target );
		target.append( "<wp:wrapNone/>" );
		drawingWriter.writeDocProperties( id, "Picture", element.getLink(), target );
		target.append( "<wp:cNvGraphicFramePr/>" );
		writePicture( id, imageId, emuWidth, emuHeight, crop, null, element.getAdornment(), target );
		target.append( "</wp:anchor></w:drawing>" );
	}

	/**
	 * Writes a picture into the text flow.
	 *
	 * @param data the encoded picture, null to encode the image as PNG
	 * @param image the image, used if there are no bytes
	 * @param width the width in twips
	 * @param height the height in twips
	 * @param rotation the rotation of the text the picture stands in
	 * @param link the link, may be null
	 * @param target the run target (inside an open run)
	 */
	public void writeImage( byte @Nullable [] data, @Nullable BufferedImage image, int width, int height, @Nullable ParagraphWriter.Rotation rotation,
							@Nullable Hyperlink link, @Nonnull DrawingWriter.RunTarget target ) throws IOException
	{
		data = encode( data, image );
		if( data == null ) {
			return;
		}
		String imageId = drawingWriter.addImage( data );
		int id = drawingWriter.nextShapeId();
		int emuWidth = DocxUtils.toEmu( width );
		int emuHeight = DocxUtils.toEmu( height );
		target.append( "<w:drawing><wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">" );
		drawingWriter.writeExtent( emuWidth, emuHeight, target );
		drawingWriter.writeDocProperties( id, "Picture", link, target );
		target.append( "<wp:cNvGraphicFramePr><a:graphicFrameLocks xmlns:a=\"" + A + "\" noChangeAspect=\"1\"/></wp:cNvGraphicFramePr>" );
		writePicture( id, imageId, emuWidth, emuHeight, null, rotation, null, target );
		target.append( "</wp:inline></w:drawing>" );
	}

	private void writePicture( int id, String imageId, int emuWidth, int emuHeight, @Nullable DocxUtils.CropOffsets crop,
							   @Nullable ParagraphWriter.Rotation rotation, @Nullable Adornment adornment, @Nonnull DrawingWriter.RunTarget target )
					throws IOException
	{
		target.append( "<a:graphic xmlns:a=\"" + A + "\"><a:graphicData uri=\"" + PIC + "\"><pic:pic xmlns:pic=\"" + PIC + "\">" );
		target.append( "<pic:nvPicPr><pic:cNvPr id=\"" + id + "\" name=\"Picture " + id + "\"/><pic:cNvPicPr/></pic:nvPicPr>" );
		target.append( "<pic:blipFill><a:blip r:embed=\"" + imageId + "\"/>" );
		if( crop != null && (crop.getTop() | crop.getBottom() | crop.getLeft() | crop.getRight()) != 0 ) {
			// a:srcRect is given in thousandths of a percent
			target.append( "<a:srcRect l=\"" + crop.getLeft() * 1000 + "\" t=\"" + crop.getTop() * 1000 + "\" r=\"" + crop.getRight() * 1000 + "\" b=\""
							+ crop.getBottom() * 1000 + "\"/>" );
		}
		target.append( "<a:stretch><a:fillRect/></a:stretch></pic:blipFill><pic:spPr>" );
		drawingWriter.writeTransform( emuWidth, emuHeight, rotation, target );
		target.append( "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>" );
		if( adornment != null ) {
			if( adornment.getBackColor() != -1 ) {
				drawingWriter.writeSolidFill( adornment.getBackColor(), target );
			}
			int style = adornment.getTopStyle();
			if( drawingWriter.isBorderVisible( adornment.getBorderColor(), style ) ) {
				drawingWriter.writeOutline( adornment.getBorderColor(), style, drawingWriter.convertBorderStyle( style ), target );
			}
		}
		target.append( "</pic:spPr></pic:pic></a:graphicData></a:graphic>" );
	}

	/**
	 * Returns the encoded picture: the bytes if given, otherwise the image as PNG; null if there is neither.
	 */
	private static byte @Nullable [] encode( byte @Nullable [] data, @Nullable BufferedImage image ) throws IOException
	{
		if( data != null ) {
			return data;
		}
		if( image == null ) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write( image, "png", out );
		return out.toByteArray();
	}
}
