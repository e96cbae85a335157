package com.inet.report.renderer.docx.writers;

/**
 * Hands out relativeHeight layers. Outside a group, section backgrounds get 2, boxes get 3 and
 * everything else gets currentHeight, which is at least 4. A group reserves four layers from
 * currentHeight upward. With the base of 4, a subreport background gets 4, a section background 5,
 * a box 6 and other elements 7.
 */
public class RelativeHeightTracker
{

	public enum ShapeType {
		SECTION_BACKGROUND,    // Section background
		MSO_BOX,               // Checkboxes (msoBox)
		SUBREPORT_BACKGROUND,  // Subreport backgrounds (container for other elements)
		OTHER_ELEMENT          // All other elements
	}

	private final int baseHeight = 4;
	private int currentHeight = baseHeight;
	private boolean inGroup = false;

	/**
	 * Begins a group context.
	 */
	public void beginGroup() {
		inGroup = true;
	}

	/**
	 * Ends a group context, increasing the height for the next group.
	 */
	public void endGroup() {
		inGroup = false;
		// The step of 4 matches the four layers a group uses. The next group starts at 8, so its
		// layers never collide with the previous group's and always stack above them.
		currentHeight += 4;
	}

	/**
	 * Returns the relativeHeight for a shape of the given type.
	 * 
	 * relativeHeight is used by Word to determine rendering order.
	 * Higher is above, lower is below.
	 *  
	 * @param shapeType the type of shape being placed
	 * @return the relativeHeight (layer) for the shape
	 */
	public int getRelativeHeight(ShapeType shapeType) {
		int relativeHeight;

		switch (shapeType) {
			case SECTION_BACKGROUND:
				// Section backgrounds: lowest non-group layer (2), but if inside a group, still lower than elements in the same group
				relativeHeight = inGroup ? currentHeight + 1 : 2;
				break;
			case MSO_BOX:
				// Checkboxes (msoBox): above section backgrounds (group: +2, default: 3)
				relativeHeight = inGroup ? currentHeight + 2 : 3;
				break;
			case SUBREPORT_BACKGROUND:
				// Subreport backgrounds: at the current base height (container for other elements)
				relativeHeight = currentHeight;
				break;
			case OTHER_ELEMENT:
				// Default: at current base height, or above subreport backgrounds and section backgrounds if inside a group
				relativeHeight = inGroup ? currentHeight + 3 : currentHeight;
				break;
			default:
				// This is unreachable for the four constants. A null shapeType throws before the
				// switch runs.
				relativeHeight = 2;
				break;
		}

		return relativeHeight;
	}

	/**
	 * Resets the current height to the base height.
	 */
	public void reset() {
		// inGroup is left as it is.
		currentHeight = baseHeight;
	}
}
