package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.models.ParagraphWriter;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes a paragraph as an anchored DrawingML text box inside its own run.
 */
public class TextBoxWriter
{

	private final DrawingWriter docxWriter;

	public TextBoxWriter( @Nonnull DrawingWriter docxWriter )
	{
		this.docxWriter = docxWriter;
	}

	public void writeTextBox( @Nonnull ParagraphWriter paragraph, boolean behindText, boolean inCell,
							  @Nonnull DrawingWriter.RunTarget target ) throws IOException
	{
		int groupId = docxWriter.nextShapeId();
		int relativeHeight = docxWriter.getRelativeHeightTracker().getRelativeHeight(RelativeHeightTracker.ShapeType.OTHER_ELEMENT);

		Adornment as = paragraph.getAdornment();
		ParagraphWriter.Rotation rotation = paragraph.getRotation();

		int emuX = DocxUtils.toEmu(paragraph.getX());
		int emuY = DocxUtils.toEmu(paragraph.getY());
		int emuWidth = DocxUtils.toEmu(paragraph.getWidth());
		int emuHeight = DocxUtils.toEmu(paragraph.getHeight());

		target.append("<w:r>");
		target.append("<w:drawing>");
		// behindDoc="1" -> Render the text box behind the text, "0" renders it above the text.
		target.append("<wp:anchor simplePos=\"0\" relativeHeight=\"");
		target.append(String.valueOf(relativeHeight));
		target.append("\" behindDoc=\"");
		target.append(behindText ? "1" : "0");
		target.append("\" locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">");

		docxWriter.writePosition(emuX, emuY, emuWidth, emuHeight, behindText, target);

		//<w:wrapsquare>: The wrapping for this rectangular area is onto all available sides of this graphical object.
		// That is, if there is space on the right-hand side of the graphic, then text should be placed there,
		// as well as on any other side specified.
		if (inCell) {
			target.append("<wp:wrapNone/>");
		} else {
			target.append("<wp:wrapSquare wrapText=\"bothSides\"/>");
		}

		docxWriter.writeDocProperties(groupId, "TextBox", paragraph.getLink(), target);
		target.append("<wp:cNvGraphicFramePr>");
		target.append(
				"<a:graphicFrameLocks xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"/>");
		target.append("</wp:cNvGraphicFramePr>");

		target.append("<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
		target.append("<a:graphicData uri=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\">");
		target.append("<wps:wsp>");
		target.append("<wps:cNvSpPr txBox=\"1\">");
		target.append("<a:spLocks noChangeArrowheads=\"1\"/>");
		target.append("</wps:cNvSpPr>");
		target.append("<wps:spPr bwMode=\"auto\">");

		// RotationDeg of the text box itself - not the text inside!
		docxWriter.writeTransform(emuWidth, emuHeight, rotation, target);

		// Preset Geometry: Rectangle

		target.append("<a:prstGeom prst=\"rect\">");
		target.append("<a:avLst/>");
		target.append("</a:prstGeom>");

		docxWriter.writeSolidFill(as.getBackColor(), target);

		// Border
		int passDesignerBorderStyle = as.getTopStyle();
		// The outline writer receives both the raw style and the converted style.
		int convertedBorderStyle = docxWriter.convertBorderStyle(passDesignerBorderStyle);
		int passDesignerBorderColor = as.getBorderColor();
		docxWriter.writeOutline(passDesignerBorderColor, passDesignerBorderStyle, convertedBorderStyle, target);

		// Shadow
		if (as.isShadow()) {
			// The shadow takes the border color, not the background color.
			docxWriter.writeShadow(target, passDesignerBorderColor);
		}

		target.append("</wps:spPr>");

		target.append("<wps:txbx>");
		target.append("<w:txbxContent>");
		// wrap the paragraph content in an sdt element
		target.append("<w:sdt><w:sdtContent>");
		paragraph.writeTo(target.getWriter());
		target.append("</w:sdtContent></w:sdt>");
		target.append("</w:txbxContent>");
		target.append("</wps:txbx>");
		// Text rotation: 90 and 270 degrees are written as vertical text
		target.append("<wps:bodyPr rot=\"0\" vert=\"");
		if (rotation == ParagraphWriter.Rotation.ROTATE_90) {
			target.append("vert");
		} else if (rotation == ParagraphWriter.Rotation.ROTATE_270) {
			target.append("vert270");
		} else {
			target.append("horz");
		}
		// Zero insets and a top anchor put the text flush against the box's top-left edge.
		target.append("\" wrap=\"square\" lIns=\"0\" tIns=\"0\" rIns=\"0\" bIns=\"0\" anchor=\"t\" anchorCtr=\"0\">");

		target.append("</wps:bodyPr>");

		target.append("</wps:wsp>");
		target.append("</a:graphicData>");
		target.append("</a:graphic>");
		target.append("</wp:anchor>");
		target.append("</w:drawing>");
		target.append("</w:r>");
	}
}
