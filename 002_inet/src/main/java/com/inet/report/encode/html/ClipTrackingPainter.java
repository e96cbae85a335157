package com.inet.report.encode.html;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * {@link ClipTrackingPainter} to find the y where one page does break.
 *
 */
public class ClipTrackingPainter implements ViewPainter {

	/**
	 * <code>true</code> if there was a point where to stop.
	 */
	private boolean clipExhausted;

	/**
	 * The factory that created this painter.
	 */
	private final BreakTrackingPainterFactory factory;

	/**
	 * Create new painter
	 * 
	 * @param factory The factory that do create this painter.
	 */
	ClipTrackingPainter( BreakTrackingPainterFactory factory ) {
		this.factory = factory;
	}

	@Override
	public boolean paint( Graphics g, Shape allocation ) {
		if( clipExhausted ) {
			return false;
		}

		Rectangle bounds = allocation.getBounds();
		if( bounds.width == 0 || bounds.height == 0 ) {
			return false;
		}

		Rectangle clipBounds = g.getClipBounds();
		if( clipBounds == null ) {
			clipExhausted = true;
			return true;
		}

		if( bounds.getMaxY() < clipBounds.getMinY() ) {
			return false;
		}
		if( bounds.getMaxY() > clipBounds.getMaxY() && bounds.y > clipBounds.y ) {
			factory.recordBreak( (int)bounds.getMinY() );
			return false;
		}

		clipExhausted = bounds.height < clipBounds.height;
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return new ClipTrackingPainter( factory );
	}
}
