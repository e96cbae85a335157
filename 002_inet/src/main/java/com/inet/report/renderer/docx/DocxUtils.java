package com.inet.report.renderer.docx;

import com.inet.lib.util.ColorUtils;

import java.awt.Rectangle;

/**
 * Class used for utilities that are often used for computations within the renderer.
 */
public class DocxUtils {

    /**
     * Multiplies by 635, the number of EMUs in a twip (914400 per inch / 1440). For example, 1440
     * becomes 914400. Values above about 3.38 million overflow int.
     */
    public static int toEmu(int pix) {
        return pix * 635;
    }

    /**
     * Takes an opaque color (no alpha channel) and returns its hex code.
     *
     * @param colorToConvert the color
     * @return The hex code of the color without alpha.
     */
    public static String toHexColor(int colorToConvert) {
        int red = ColorUtils.getRed(colorToConvert);
        int green = ColorUtils.getGreen(colorToConvert);
        int blue = ColorUtils.getBlue(colorToConvert);

        // Alpha is ignored. For example, red 255, green 128, blue 0 gives "FF8000".
        return String.format("%02X%02X%02X", red, green, blue);
    }

    /**
     * Gets the alpha (in percent) of an element that has colors in the argb format.
     *
     * @param color the color
     * @return The alpha in percent as an int value between 0 and 100.
     */
    public static int alphaPercent(int color) {
        // The result is truncated. Alpha 128 gives 50 and 255 gives 100.
        return (int) ((ColorUtils.getAlpha(color) / 255f) * 100);
    }

    /**
     * Crop values are whole percents of bounds, truncated. An image flush with one edge is cropped
     * entirely on the opposite side. For example, bounds height 200 and image height 150 at the
     * same y give bottom 25. A zero bounds height makes the ratio non-finite, so no vertical crop
     * is applied.
     */
    public static CropOffsets computeCropOffsets(Rectangle bounds, Rectangle imgBounds) {
        int top = 0, bottom = 0, left = 0, right = 0;

        //Vertical cropping
        double hoverh = (imgBounds.getHeight() / bounds.getHeight());
        if (hoverh < 1) {
            if (imgBounds.y == bounds.y) {
                bottom = 100 - (int) ((hoverh) * 100);
            } else if (imgBounds.y + imgBounds.height == bounds.y + bounds.height) {
                top = 100 - (int) ((hoverh) * 100);
            } else {
                // Not flush with either edge, so the top and bottom gaps are measured separately.
                top = (int) ((imgBounds.getY() - bounds.getY()) / bounds.getHeight() * 100);
                bottom = (int) ((bounds.y + bounds.height - (imgBounds.y + imgBounds.height)) / bounds.getHeight() * 100);
            }
        }

        //Horizontal cropping
        double woverw = (imgBounds.getWidth() / bounds.getWidth());
        if (woverw < 1) {
            if (imgBounds.x == bounds.x) {
                right = 100 - (int) ((woverw) * 100);
            } else if (imgBounds.x + imgBounds.width == bounds.x + bounds.width) {
                left = 100 - (int) ((woverw) * 100);
            } else {
                left = (int) ((imgBounds.getX() - bounds.getX()) / bounds.getWidth() * 100);
                right = (int) ((bounds.x + bounds.width - (imgBounds.x + imgBounds.width)) / bounds.getWidth() * 100);
            }
        }

        return new CropOffsets(top, bottom, left, right);
    }

    public static class CropOffsets {

        private final int top, bottom, left, right;

        public CropOffsets(int top, int bottom, int left, int right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }

        public int getTop() {
            return top;
        }

        public int getBottom() {
            return bottom;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }

    }

}
