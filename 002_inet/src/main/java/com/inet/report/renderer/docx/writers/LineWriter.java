/*
 * Writes one report line as an anchored DrawingML line shape into a run target, and writes nothing
 * at all when the line style is 0. It takes a shape id and a stacking layer from the shared
 * DrawingWriter and converts the element's position and size to EMU. It then opens the run,
 * drawing and anchor, and DrawingWriter fills in the position, properties and transform. Last it
 * writes the outline, whose width, compound type and dash pattern come from the line style, and
 * closes the elements in reverse order.
 */
package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.models.LineElement;
import com.inet.report.renderer.docx.models.ParagraphWriter;

import java.io.IOException;

import javax.annotation.Nonnull;

public class LineWriter
{
	private final DrawingWriter docxWriter;

	public LineWriter( DrawingWriter docxWriter )
	{
		this.docxWriter = docxWriter;
	}

	public void writeLine( @Nonnull LineElement line, boolean inCell, @Nonnull DrawingWriter.RunTarget target ) throws IOException
	{
		// style 0: no line
		if (line.getLineStyle() == 0) {
			return;
		}
		// Every drawn line takes a new id from the shared counter. The OTHER_ELEMENT layer is the
		// tracker's current height, or that height plus 3 while a group is open.
		int groupId = docxWriter.nextShapeId();
		int relativeHeight = docxWriter.getRelativeHeightTracker().getRelativeHeight(RelativeHeightTracker.ShapeType.OTHER_ELEMENT);

		int emuX = DocxUtils.toEmu(line.getX());
		int emuY = DocxUtils.toEmu(line.getY());
		int emuWidth = DocxUtils.toEmu(line.getWidth());
		int emuHeight = DocxUtils.toEmu(line.getHeight());

		target.append("<w:r>");
		target.append("<w:drawing>");

		target.append("<wp:anchor simplePos=\"0\" relativeHeight=\"");
		target.append(String.valueOf(relativeHeight));
		// behindDoc is always 1, so lines sit behind the text whatever inCell is; inCell only
		// reaches writePosition.
		target.append("\" behindDoc=\"1\" locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">");

		docxWriter.writePosition(emuX, emuY, emuWidth, emuHeight, inCell, target);

		target.append("<wp:wrapNone/>");
		docxWriter.writeDocProperties(groupId, "Line", null, target);
		target.append("<wp:cNvGraphicFramePr/>");

		target.append("<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
		target.append("<a:graphicData uri=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\">");
		target.append("<wps:wsp>");
		target.append("<wps:cNvCnPr/>");
		target.append("<wps:spPr>");

		docxWriter.writeTransform(emuWidth, emuHeight, ParagraphWriter.Rotation.NO_ROTATION, target);

		target.append("<a:prstGeom prst=\"line\">");
		target.append("<a:avLst/>");
		target.append("</a:prstGeom>");

		// Border
		int style = line.getLineStyle();
		int color = line.getColor();
		// line width is at least 5
		int lineWidth = Math.max(line.getSize(), 5);
		if (style == 2) {
			// double line
			int doubleWidth = (lineWidth + (lineWidth / 20 * 35));
			target.append("<a:ln w=\"");
			target.append(String.valueOf(DocxUtils.toEmu(doubleWidth)));
			target.append("\" cmpd=\"dbl\">");
		} else {
			target.append("<a:ln w=\"");
			target.append(String.valueOf(DocxUtils.toEmu(lineWidth)));
			target.append("\">");
		}
		// A color of -1 writes no fill element inside a:ln.
		if (color != -1) {
			docxWriter.writeSolidFill(color, target);
		}
		// Only styles 3 and 4 get a dash preset; style 1, style 2 (already marked double) and any
		// other value stay solid.
		switch (style) {
			default:
				break;
			case 3:
				target.append("<a:prstDash val=\"dash\"/>");
				break;
			case 4:
				target.append("<a:prstDash val=\"sysDot\"/>");
				break;
		}
		target.append("</a:ln>");

		target.append("</wps:spPr>");
		target.append("<wps:bodyPr/>");
		target.append("</wps:wsp>");

		target.append("</a:graphicData>");
		target.append("</a:graphic>");
		target.append("</wp:anchor>");
		target.append("</w:drawing>");
		target.append("</w:r>");
	}

}
