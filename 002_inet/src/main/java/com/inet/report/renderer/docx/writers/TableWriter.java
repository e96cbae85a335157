/*
 * Streams WordprocessingML table markup into one shared run target, piece by piece, so the caller
 * must keep the order. First comes writeTable, then for each row startRow, one startCell/endCell
 * pair or writeMergedCell per cell, and endRow, and finally endTable with the same floatingTable
 * flag. Floating tables close the enclosing paragraph before the table and reopen one after it.
 * All table and cell borders go through writeBorder, which maps style codes to border names and
 * clamps the width. A vertical span starts with startCell and a rowSpan over 1, and later rows
 * continue it with writeMergedCell.
 */
package com.inet.report.renderer.docx.writers;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.docx.DocxUtils;

import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TableWriter
{

	private final DrawingWriter docxWriter;

	private final DrawingWriter.RunTarget output;

	public TableWriter( @Nonnull DrawingWriter docxWriter, @Nonnull DrawingWriter.RunTarget output )
	{
		this.docxWriter = docxWriter;
		this.output = output;
	}

	public void writeTable( int x, int y, @Nonnull int[] columnWidths, @Nonnull Adornment adornment,
							boolean floatingTable ) throws IOException
	{
		// close the current paragraph before a floating table
		if (floatingTable) {
			// endTable(true) opens a fresh <w:p> after the table, so the caller's pending
			// paragraph close still has a matching start.
			output.append("</w:p>");
		}
		output.append("<w:tbl>");

		// The properties follow the order of the schema: position, width, indent, borders, layout.
		output.append("<w:tblPr>");

		// non-zero y position
		y = y == 0 ? 1 : y;

		// y was raised from 0 to 1 above, so a floating table never gets a tblpY of 0; both
		// offsets are taken relative to the margin.
		if (floatingTable) {
			output.append("<w:tblpPr w:vertAnchor=\"margin\" w:horzAnchor=\"margin\" w:tblpX=\"");
			output.append(String.valueOf(x));
			output.append("\" w:tblpY=\"");
			output.append(String.valueOf(y));
			output.append("\"/>");
		} else {
			// Inline tables stay in the text flow, are shifted by tblInd instead of tblpX, and may
			// not overlap other floating tables.
			output.append("<w:tblOverlap w:val=\"never\"/>");
		}
		output.append("<w:tblW w:w=\"");
		// The table width is the plain sum of the column widths; an empty array gives 0.
		output.append(String.valueOf(Arrays.stream(columnWidths).sum()));
		output.append("\" w:type=\"dxa\"/>");
		if (!floatingTable) {
			output.append("<w:tblInd w:w=\"");
			output.append(String.valueOf(x));
			output.append("\" w:type=\"dxa\"/>");
		}

		// Table borders
		int color = adornment.getBorderColor();
		// All four sides share the adornment's single border color and line width, while each side
		// keeps its own style.
		boolean hasTop = docxWriter.isBorderVisible(color, adornment.getTopStyle());
		boolean hasBottom = docxWriter.isBorderVisible(color, adornment.getBottomStyle());
		boolean hasLeft = docxWriter.isBorderVisible(color, adornment.getLeftStyle());
		boolean hasRight = docxWriter.isBorderVisible(color, adornment.getRightStyle());
		// The tblBorders wrapper is left out entirely when no side is visible.
		if (hasTop || hasBottom || hasLeft || hasRight) {
			int lineWidth = adornment.getLineWidth();
			output.append("<w:tblBorders>");
			if (hasTop) {
				writeBorder("top", color, adornment.getTopStyle(), lineWidth);
			}
			if (hasBottom) {
				writeBorder("bottom", color, adornment.getBottomStyle(), lineWidth);
			}
			if (hasLeft) {
				// Left and right are written as start and end.
				writeBorder("start", color, adornment.getLeftStyle(), lineWidth);
			}
			if (hasRight) {
				writeBorder("end", color, adornment.getRightStyle(), lineWidth);
			}
			output.append("</w:tblBorders>");
		}
		// Fixed layout makes the widths in tblGrid binding instead of letting the viewer autofit
		// the columns.
		output.append("<w:tblLayout w:type=\"fixed\"/>");
		output.append("</w:tblPr>");

		output.append("<w:tblGrid>");
		// One gridCol per entry, in order; the gridSpan counts in the cells refer to these
		// columns.
		for (int colWidth : columnWidths) {
			output.append("<w:gridCol w:w=\"");
			output.append(String.valueOf(colWidth));
			output.append("\"/>");
		}
		output.append("</w:tblGrid>");
	}

	/**
	 * Writes one border element. Style 2 becomes double, 3 dashed and 4 dotted, and any other code
	 * single.
	 */
	private void writeBorder( @Nonnull String name, int color, int style, int lineWidth ) throws IOException
	{
		output.append("<w:");
		output.append(name);
		output.append(" w:val=\"");
		// |single|dashed|dotted|double|
		switch (style) {
			default:
				output.append("single");
				break;
			case 3:
				output.append("dashed");
				break;
			case 4:
				output.append("dotted");
				break;
			case 2:
				output.append("double");
				break;
		}
		output.append("\" w:sz=\"");
		// between 2 and 96
		int size = Math.min(96, Math.max(2, (lineWidth * 2 / 3)));
		output.append(String.valueOf(size));
		output.append("\" w:space=\"0\" w:color=\"");
		output.append(DocxUtils.toHexColor(color));
		output.append("\"/>");
	}

	public void endTable( boolean floatingTable ) throws IOException
	{
		output.append("</w:tbl>");
		// empty paragraph behind the table
		if (floatingTable) {
			output.append("<w:p>");
		}
	}

	/**
	 * With hRule exact the row keeps rowHeight even if its content would need more room.
	 */
	public void startRow( int rowHeight ) throws IOException
	{
		output.append("<w:tr>");
		output.append("<w:trPr>");
		output.append("<w:trHeight w:hRule=\"exact\" w:val=\"");
		output.append(String.valueOf(rowHeight));
		output.append("\"/>");
		output.append("</w:trPr>");
	}

	public void endRow() throws IOException
	{
		output.append("</w:tr>");
	}

	public void startCell( int columnSpan, int rowSpan, @Nonnull CellAdornment adornment, @Nullable Insets cellSpacing,
						   boolean addParagraph ) throws IOException
	{
		output.append("<w:tc>");

		// A cell with rowSpan over 1 starts a vertical merge. Its bottom border is dropped because
		// the merge's last row, written by writeMergedCell, carries the bottom edge.
		boolean verticalMerged = rowSpan > 1;

		// Cell borders
		boolean hasTop = docxWriter.isBorderVisible(adornment.getTopBorderColor(), adornment.getTopStyle());
		boolean hasBottom = !verticalMerged && docxWriter.isBorderVisible(adornment.getBottomBorderColor(),
				adornment.getBottomStyle());
		boolean hasLeft = docxWriter.isBorderVisible(adornment.getLeftBorderColor(), adornment.getLeftStyle());
		boolean hasRight = docxWriter.isBorderVisible(adornment.getRightBorderColor(), adornment.getRightStyle());
		boolean hasBorder = hasTop || hasBottom || hasLeft || hasRight;

		// Only positive top, left and right spacing counts; the bottom inset is never written.
		boolean hasCellSpacing = (cellSpacing != null) && (cellSpacing.top > 0 || cellSpacing.left > 0
				|| cellSpacing.right > 0);
		boolean hasBackground = adornment.getBackColor() != -1;

		// tcPr is written only when at least one property goes into it.
		if (columnSpan > 1 || verticalMerged || hasBorder || hasCellSpacing || hasBackground) {
			output.append("<w:tcPr>");
			if (columnSpan > 1) {
				output.append("<w:gridSpan w:val=\"");
				output.append(String.valueOf(columnSpan));
				output.append("\"/>");
			}
			if (verticalMerged) {
				output.append("<w:vMerge w:val=\"restart\"/>");
			}

			if (hasBorder) {
				output.append("<w:tcBorders>");
				if (hasTop) {
					writeBorder("top", adornment.getTopBorderColor(), adornment.getTopStyle(),
							adornment.getTopLineWidth());
				}
				if (hasBottom) {
					writeBorder("bottom", adornment.getBottomBorderColor(), adornment.getBottomStyle(),
							adornment.getBottomLineWidth());
				}
				if (hasLeft) {
					writeBorder("start", adornment.getLeftBorderColor(), adornment.getLeftStyle(),
							adornment.getLeftLineWidth());
				}
				if (hasRight) {
					writeBorder("end", adornment.getRightBorderColor(), adornment.getRightStyle(),
							adornment.getRightLineWidth());
				}
				output.append("</w:tcBorders>");
			}

			if (hasBackground) {
				output.append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"");
				output.append(DocxUtils.toHexColor(adornment.getBackColor()));
				output.append("\"/>");
			}

			if (hasCellSpacing) {
				output.append("<w:tcMar>");
				if (cellSpacing.top > 0) {
					output.append("<w:top w:w=\"");
					output.append(String.valueOf(cellSpacing.top));
					output.append("\" w:type=\"dxa\"/>");
				}
				if (cellSpacing.left > 0) {
					output.append("<w:start w:w=\"");
					output.append(String.valueOf(cellSpacing.left));
					output.append("\" w:type=\"dxa\"/>");
				}
				if (cellSpacing.right > 0) {
					output.append("<w:end w:w=\"");
					output.append(String.valueOf(cellSpacing.right));
					output.append("\" w:type=\"dxa\"/>");
				}
				output.append("</w:tcMar>");
			}

			output.append("</w:tcPr>");
		}
		// The same addParagraph value must be passed to endCell so the paragraph is closed.
		if (addParagraph) {
			output.append("<w:p>");
		}
	}

	public void endCell( boolean addParagraph ) throws IOException
	{
		if (addParagraph) {
			output.append("</w:p>");
		}
		output.append("</w:tc>");
	}

	/**
	 * Writes a continuation cell of a vertical merge with an empty vMerge. It has no top border,
	 * so it joins the cell above, and the caller should pass the column span of the cell that
	 * started the merge.
	 */
	public void writeMergedCell( int columnSpan, @Nonnull CellAdornment ca ) throws IOException
	{
		output.append("<w:tc>");

		output.append("<w:tcPr>");
		if (columnSpan > 1) {
			output.append("<w:gridSpan w:val=\"");
			output.append(String.valueOf(columnSpan));
			output.append("\"/>");
		}
		output.append("<w:vMerge/>");

		boolean hasBottom = docxWriter.isBorderVisible(ca.getBottomBorderColor(), ca.getBottomStyle());
		boolean hasLeft = docxWriter.isBorderVisible(ca.getLeftBorderColor(), ca.getLeftStyle());
		boolean hasRight = docxWriter.isBorderVisible(ca.getRightBorderColor(), ca.getRightStyle());
		if (hasBottom || hasLeft || hasRight) {
			output.append("<w:tcBorders>");
			if (hasBottom) {
				writeBorder("bottom", ca.getBottomBorderColor(), ca.getBottomStyle(), ca.getBottomLineWidth());
			}
			if (hasLeft) {
				writeBorder("start", ca.getLeftBorderColor(), ca.getLeftStyle(), ca.getLeftLineWidth());
			}
			if (hasRight) {
				writeBorder("end", ca.getRightBorderColor(), ca.getRightStyle(), ca.getRightLineWidth());
			}
			output.append("</w:tcBorders>");
		}
		output.append("</w:tcPr>");
		// A placeholder paragraph, since this cell gets no content of its own.
		output.append("<w:p/>");
		output.append("</w:tc>");
	}

}
