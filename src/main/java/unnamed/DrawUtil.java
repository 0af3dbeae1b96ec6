/*
 * Static MIDP drawing helpers that paint onto a caller's Graphics: a translucent white full-screen
 * overlay, row lines, and boxes with rounded corners, an optional border and a solid or
 * vertical-gradient fill, all shaped by per-style corner tables. They also draw images in strips,
 * stretch an image by filling its middle with a sampled colour, shrink an image centred by
 * nearest-neighbour sampling, and resize one in two fixed-point passes into a new Image. The only
 * shared state is the cached overlay row. Everything else works from arguments and the static
 * tables, with screen size and alpha read from ImageLoader's static fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {

    /**
     * Cached row of ARGB pixels for fillBackground, built only when missing or narrower than the
     * screen, so one allocation serves every frame at the same width.
     */
    private static int backgroundRow[];

	/**
	 * Per corner style (indexed by cornerID, 0 to 4), the horizontal inset of each rounded top
	 * row. The array's length is the number of rounded rows, and entry 0 is where the straight top
	 * and bottom edges begin. Style 2 indents rows 0 to 3 by 4, 2, 1 and 1 pixels.
	 */
	private static final int corners[][] = {
        {
            0
        }, {
            2, 1
        }, {
            4, 2, 1, 1
        }, {
            3, 1, 1, 0
        }, {
            5, 3, 2, 1, 1, 0
        }
    };
    /**
     * Parallel to corners: how many border-coloured pixels drawBorder paints at the inset on each
     * rounded row, on both sides; a zero leaves that row to the straight top or bottom edge.
     */
    private static final int cornerSize[][] = {
        {
            0
        }, {
            0, 1
        }, {
            0, 2, 1, 1
        }, {
            0, 2, 3, 3
        }, {
            0, 2, 4, 3, 2, 3
        }
    };
    /**
     * Edge thickness per style. drawBorder passes one less as the drawRect height or width because
     * drawRect covers n+1 pixels, so edges come out 1 or 2 pixels thick.
     */
    private static final int gSquareBorderThickness[] = {
        1, 1, 1, 2, 2
    };

    public static void fillBackground(Graphics graphics) {
        int width = ImageLoader.screenWidth;
        int height = ImageLoader.screenHeight;
        // A wider cached row is reused as is, since drawRGB reads only width entries; 16777215 is
        // white, so the overlay lightens the screen by overlayAlpha.
        if(backgroundRow == null || backgroundRow.length < width) {
            backgroundRow = new int[width];
            int rgb = (ImageLoader.overlayAlpha << 24) | 16777215;
            for(int i = 0; i < width; i++)
                backgroundRow[i] = rgb;

        }
        // With processAlpha true, drawRGB blends each row over what is already drawn, one screen
        // row per call, all from the single row buffer.
        for(int j = 0; j < height; j++)
            graphics.drawRGB(backgroundRow, 0, width, 0, j, width, 1, true);

    }

    /**
     * Draws one horizontal line per entry of cells[0], relative to the origin (cellWidth,
     * cellHeight). Row i starts cells[0][i] pixels to the right and spans cells[1][i] pixels,
     * since drawRect with height 0 draws a line width+1 pixels long. cells[1] must be at least as
     * long as cells[0].
     */
    public static void drawGridLines(Graphics graphics, int cellWidth, int cellHeight, int cells[][]) {
        int size = cells[0].length;
        for(int i = 0; i < size; i++) {
            int x = cellWidth + cells[0][i];
            int y = cellHeight + i;
			int width = cells[1][i] - 1;
            graphics.drawRect(x, y, width, 0);
        }
    }

    public static void drawBorder(Graphics graphics, int cellWidth, int cellHeight, int width, int height, int begin, int cornerID, int[] colorList) {
        // begin is a bit set: 1 draws the border, 2 a solid fill and 4 a vertical gradient; bit 8
        // set skips rounding the bottom rows, bit 16 set keeps the left side square and bit 32 the
        // right. colorList is read in order: the border colour first when bit 1 is set, then the
        // fill or gradient start, then the gradient end.
        boolean border = (begin & 1) == 1;
        boolean innerFill = (begin & 2) == 2;
        boolean gradientFill = (begin & 4) == 4;
        boolean notTruncatedTop = (begin & 8) == 0;
        boolean truncateLeft = (begin & 16) == 0;
        boolean truncateRight = (begin & 32) == 0;
        boolean drawFill;
        drawFill = innerFill | gradientFill;

        int rgb1 = 0;
        int rgb2 = 0;
        int rgb3 = 0;
        int rgb4 = 0;
        if(border) {
            rgb1 = colorList[0];
        }
        if(innerFill) {
            rgb2 = border ? colorList[1] : colorList[0];
        }
        if(gradientFill) {
            rgb3 = border ? colorList[1] : colorList[0];
            rgb4 = border ? colorList[2] : colorList[1];
        }

		int r1 = 0;
        int r2 = 0;
        int g1 = 0;
        int g2 = 0;
        int b1 = 0;
        int b2 = 0;
        // The gradient end points are split into 8-bit channels so each row can interpolate red,
        // green and blue separately.
        if(gradientFill) {
            r1 = rgb3 >> 16 & 255;
            r2 = rgb4 >> 16 & 255;
            g1 = rgb3 >> 8 & 255;
            g2 = rgb4 >> 8 & 255;
            b1 = rgb3 & 255;
            b2 = rgb4 & 255;
        }

        // cornerID selects a row of the corner tables and must be 0 to 4; corners_len is how many
        // top rows are rounded.
        int cornerX = corners[cornerID][0];
        int corners_len = corners[cornerID].length;
        int borderThickness = gSquareBorderThickness[cornerID] - 1;
        int topIndex;
        int indexMirror;
        int truncateCorner_top = 0;
        int truncateCornerSize;
        for(int i = 0; i < height; i++) {
            truncateCorner_top = 0;
            truncateCornerSize = 0;
            // Top rows take their inset from the table and matching bottom rows mirror it, so with
            // 4 rounded rows and height 10, rows 6 to 9 use entries 3 to 0.
            if(i < corners_len) {
                truncateCorner_top = corners[cornerID][i];
                truncateCornerSize = cornerSize[cornerID][i];
            } else
            if(notTruncatedTop && i >= height - corners_len) {
                indexMirror = height - i - 1;
                truncateCorner_top = corners[cornerID][indexMirror];
                truncateCornerSize = cornerSize[cornerID][indexMirror];
            }
            int truncateLeftIndex = (truncateLeft ? truncateCorner_top : 0);
            topIndex = (truncateRight ? truncateCorner_top : 0);
            // The fill spans width minus both insets, because drawRect adds one pixel: width - 1 -
            // (left + right) yields width - left - right pixels. With style 2 and width 50, row 0
            // is 42 pixels starting at x+4.
            int horzPixels = width - 1 - (truncateLeftIndex + topIndex);
            if(drawFill) {
                if(gradientFill) {
                    // This is a 16.16 fraction of the way down the box. With height 10 and row 5
                    // it is 32768, so a red channel going from 0 to 200 becomes 0 + (32768 * 200
                    // >> 16) = 100.
                    int j1 = (i << 16) / height;
                    int r_temp = r1 + ((j1 * (r2 - r1)) >> 16);
                    int g_temp = g1 + ((j1 * (g2 - g1)) >> 16);
                    int b_temp = b1 + ((j1 * (b2 - b1)) >> 16);
                    graphics.setColor((r_temp << 16) | (g_temp << 8) | b_temp);
                } else {
                    graphics.setColor(rgb2);
                }
                graphics.drawRect(cellWidth + truncateLeftIndex, cellHeight + i, horzPixels, 0);
            }
            // On rounded rows the border is only the short run at each inset, with the right run
            // mirrored from the right edge. Middle rows get their sides from the vertical edges
            // drawn below.
            if(border && truncateCornerSize > 0) {
                graphics.setColor(rgb1);
                graphics.drawRect(cellWidth + truncateCorner_top, cellHeight + i, truncateCornerSize - 1, 0);
                graphics.drawRect(cellWidth + width - truncateCorner_top - truncateCornerSize, cellHeight + i, truncateCornerSize - 1, 0);
            }
        }
        // The straight edges are drawn last, over the fill. The top and bottom lines start at the
        // first inset and stop short of the mirrored inset, and the side lines skip the rounded
        // rows at both ends. The bottom edge is drawn even when bit 8 is set.
        if(border) {
            graphics.setColor(rgb1);
            graphics.drawRect(cellWidth + cornerX, cellHeight, width - 1 - (cornerX << 1), borderThickness);
            graphics.drawRect(cellWidth + cornerX, cellHeight - borderThickness + height - 1, width - 1 - (cornerX << 1), borderThickness);
            graphics.drawRect(cellWidth, cellHeight + corners_len, borderThickness, height - (corners_len << 1) - 1);
            graphics.drawRect(cellWidth - borderThickness + width - 1, cellHeight + corners_len, borderThickness, height - (corners_len << 1) - 1);
        }
    }

    /**
     * Steps down the screen rather than across: the span width is cut into height-sized pieces,
     * each a copy of the full-width image strip starting at src_y, drawn at y + i*height. With
     * width 25 and height 10, three strips are drawn, 10, 10 and 5 rows tall. height must not be
     * zero, and anchor 20 is TOP|LEFT.
     */
    public static void tileImageHorizontal(Graphics graphics, Image image, int x, int y, int width, int src_y, int height) {
        int srcWidth = image.getWidth();
        int nTimes_HT = width / height;
        int nMod_HT = width % height;
        if(nMod_HT != 0)
            nTimes_HT++;
        for(int i = 0; i < nTimes_HT; i++) {
            int blitHeight = nMod_HT != 0 && i == nTimes_HT - 1 ? nMod_HT : height;
			graphics.drawRegion(image, 0, src_y, srcWidth, blitHeight, 0, x, y + i * height, 20);
        }
    }

    /**
     * Keeps the image's top and bottom halves at the ends of the target and fills the gap between
     * them with the colour of the pixel at (0, srcHeight/2). For a 16-pixel-tall image in a
     * 40-pixel box, each half is 8 rows and the middle 24 rows are filled. The halves are drawn at
     * the source width; only the fill uses width.
     */
    public static void drawStretchedImage(Graphics graphics, Image image, int x, int y, int width, int height) {
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int nSplitHeight = Math.min(height / 2, srcHeight / 2);
        if(nSplitHeight << 1 < height) {
            int rgb[] = new int[1];
            image.getRGB(rgb, 0, 1, 0, srcHeight / 2, 1, 1);
            graphics.setColor(rgb[0]);
            graphics.fillRect(x, y + nSplitHeight, width, height - (nSplitHeight << 1));
        }
        graphics.drawRegion(image, 0, 0, srcWidth, nSplitHeight, 0, x, y, 20);
        graphics.drawRegion(image, 0, srcHeight - nSplitHeight, srcWidth, nSplitHeight, 0, x, y + height - nSplitHeight, 20);
    }

    /**
     * Shrinks the image by sampling every hStep-th row and wStep-th column, with the steps from
     * TextUtil.divide, and clamps indexes to the last row or column. The hMed by wMed result is
     * centred in the target box and drawn one drawRGB row at a time with alpha kept.
     */
    public static void drawTiledImage(Graphics graphics, Image image, int x, int y, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        int rowData[] = new int[w];
        int hStep = TextUtil.divide(h, height);
        int wStep = TextUtil.divide(w, width);
        int hMed = TextUtil.divide(h, hStep);
        int wMed = TextUtil.divide(w, wStep);
        int startX = (width - wMed) / 2;
        int startY = (height - hMed) / 2;
        int dstData[] = new int[wMed];
        for(int i = 0; i < hMed; i++) {
            int row = i * hStep;
            if(row >= h)
                row = h - 1;
            image.getRGB(rowData, 0, w, 0, row, w, 1);
            for(int j = 0; j < wMed; j++) {
                int col = j * wStep;
                if(col >= w)
                    col = w - 1;
                dstData[j] = rowData[col];
            }

            graphics.drawRGB(dstData, 0, wMed, startX + x, startY + (y + i), wMed, 1, true);
        }

    }

    /**
     * Fits the image inside requiredWidth by requiredHeight while keeping its aspect ratio. Wide
     * or square images start from the required width and tall ones from the required height, and
     * the other side is recomputed if it overshoots. The result is then capped at the original
     * size, so images are never enlarged.
     */
    public static final Image scaleImage(Image image, int requiredWidth, int requiredHeight, int type) {
        int newImage_width = image.getWidth();
        int orig_height = image.getHeight();
        int n_aspect_ratio = 0;
        int yScaleFactor = 0;
        int xScaleFactor = 0;
        int nReq_Height = 0;
        int nReq_Width = 0;
        if(newImage_width >= orig_height) {
            nReq_Width = requiredWidth;
            nReq_Height = requiredWidth * orig_height / newImage_width;
            if(nReq_Height > requiredHeight) {
                nReq_Height = requiredHeight;
                nReq_Width = requiredHeight * newImage_width / orig_height;
            }
        } else {
            nReq_Height = requiredHeight;
            nReq_Width = requiredHeight * newImage_width / orig_height;
            if(nReq_Width > requiredWidth) {
                nReq_Width = requiredWidth;
                nReq_Height = requiredWidth * orig_height / newImage_width;
            }
        }
        int nTempHeight = orig_height < nReq_Height ? orig_height : nReq_Height;
        int i_new_width = newImage_width < nReq_Width ? newImage_width : nReq_Width;
        int i_new_height = nTempHeight;
        Image tempImage = image;
        int orig_width = image.getWidth();
        orig_height = tempImage.getHeight();
        // The horizontal pass works in 16.16 fixed point: the step is the source width over the
        // new width, and sampling starts half a step in. Each target column is clipped and the
        // whole image is drawn shifted so that source column offsetX>>16 lands there. Going from
        // 100 to 40 pixels, the step is 2.5 and columns 0, 1 and 2 take source columns 1, 3 and 6.
        n_aspect_ratio = (orig_width << 16) / i_new_width;
        int offsetX = n_aspect_ratio / 2;
        Image tmpImage = Image.createImage(i_new_width, orig_height);
        Graphics g = tmpImage.getGraphics();
        for(int i = 0; i < i_new_width; i++) {
            g.setClip(i, 0, 1, orig_height);
            g.drawImage(tempImage, i - (offsetX >> 16), 0, 20);
            offsetX += n_aspect_ratio;
        }

        // The vertical pass does the same by rows on the horizontally scaled image and produces
        // the final image.
        yScaleFactor = (orig_height << 16) / i_new_height;
        int offsetY = yScaleFactor / 2;
        Image retImage = Image.createImage(i_new_width, i_new_height);
        g = retImage.getGraphics();
        for(int i = 0; i < i_new_height; i++) {
            g.setClip(0, i, i_new_width, 1);
            g.drawImage(tmpImage, 0, i - (offsetY >> 16), 20);
            offsetY += yScaleFactor;
        }

        return retImage;
    }

}
