package com.inet.report.encode.html;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * Painter factory that produces {@link ClipTrackingPainter}s.
 *
 */
class BreakTrackingPainterFactory implements PainterFactory {

	/**
	 * The y for the next page block (or <code>Integer.MAX_VALUE</code> if no break was found).
	 */
	private int minBreakY = Integer.MAX_VALUE;

	@Override
	public ViewPainter createInstance() {
		return new ClipTrackingPainter( this );
	}

	/**
	 * Store the break with the lowest y as this is the first point where the rendering hit the bottom line.
	 * 
	 * @param breakY The found break position
	 */
	public void recordBreak( int breakY ) {
		minBreakY = Math.min( breakY, minBreakY );
	}

	/**
	 * Reset break for reuse this painter factory.
	 */
	public void reset() {
		minBreakY = Integer.MAX_VALUE;
	}

	/**
	 * Break position to start next page then reported by
	 * {@link #recordBreak(int)}
	 * 
	 * @return the y for the next page block (or <code>Integer.MAX_VALUE</code> if no
	 *         break was found).
	 */
	public int getMinBreakY() {
		return minBreakY;
	}
}
