/*
 * Static MIDP drawing helpers: a translucent full-screen overlay, row-drawn rule shapes, rounded
 * boxes with an optional border, solid fill or vertical gradient, repeated and stretched image
 * strips, and nearest-neighbour image fitting and scaling. The box drawer reads its rounded
 * corners from the three tables indexed by band style. The overlay reuses one cached pixel row
 * between calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {


	/**
	 * Per band style, the inset of each rounded corner row from the box edge. The array length is
	 * how many rows are rounded, and the first entry is also the inset of the straight top and
	 * bottom edges.
	 */
	private static final int[][] BORDER_INSETS = { { 0 }, { 2, 1 }, { 4, 2, 1, 1 }, { 3, 1, 1, 0 },


			{ 5, 3, 2, 1, 1, 0 } };


	/**
	 * Per band style and corner row, how many border pixels are drawn on each side at that row's
	 * inset; zero draws none.
	 */
	private static final int[][] BORDER_GRADIENTS = { { 0 }, { 0, 1 }, { 0, 2, 1, 1 }, { 0, 2, 3, 3 },


			{ 0, 2, 4, 3, 2, 3 } };


	/**
	 * Border thickness per band style; drawBox subtracts one because drawRect spans width plus one
	 * pixels.
	 */
	private static final int[] BORDER_WIDTHS = { 1, 1, 1, 2, 2 };


	private static int[] rgbCache;






	public static void fillBackground(Graphics graphics) {


		int width = StyleManager.screenWidth;


		int height = StyleManager.screenHeight;


		if ((rgbCache == null) || (rgbCache.length < width)) {


			rgbCache = new int[width];


			// Alpha comes from shadowAlpha in the top byte over white, so 0x80 gives 0x80FFFFFF.
			// The colour is fixed when the row is built, not on later calls.
			int color = StyleManager.shadowAlpha << 24 | 0xFFFFFF;


			for (int i = 0; i < width; i++) {


				rgbCache[i] = color;


			}


		}


		for (int i = 0; i < height; i++) {


			graphics.drawRGB(rgbCache, 0, width, 0, i, width, 1, true);


		}


	}






	public static void drawRules(Graphics graphics, int startX, int startY, int[][] rules) {


		int length = rules[0].length;


		for (int i = 0; i < length; i++) {


			// rules[0] holds the x offset and rules[1] the length of each row; a zero-height
			// drawRect of length minus one draws exactly that many pixels.
			graphics.drawRect(startX + rules[0][i], startY + i, rules[1][i] - 1, 0);


		}


	}






	public static void drawBox(Graphics graphics, int startX, int startY, int width, int height,


			int style, int bandStyle, int[] colors) {


		// Bits 0x1 border, 0x2 solid fill and 0x4 gradient switch parts on. Clearing 0x8 rounds
		// the bottom corners too, and setting 0x10 or 0x20 drops the inset on the left or right.
		// Colors are taken in order: border first if drawn, then fill or gradient start, then
		// gradient end.
		boolean drawBorder = (style & 0x1) != 0;


		boolean fillBox = (style & 0x2) != 0;


		boolean gradientFill = (style & 0x4) != 0;


		boolean clipTop = (style & 0x8) == 0;


		boolean useLeftPad = (style & 0x10) == 0;


		boolean useRightPad = (style & 0x20) == 0;


		boolean needsInterior = (fillBox) || (gradientFill);


		int color = 0;


		int color1 = 0;


		int color2 = 0;


		int color3 = 0;


		if (drawBorder) {


			color = colors[0];


		}


		if (fillBox) {


			color1 = drawBorder ? colors[1] : colors[0];


		}


		if (gradientFill) {


			color2 = drawBorder ? colors[1] : colors[0];


			color3 = drawBorder ? colors[2] : colors[1];


		}


		int rA = 0;


		int rB = 0;


		int gA = 0;


		int gB = 0;


		int bA = 0;


		int bB = 0;


		if (gradientFill) {


			rA = (color2 >> 16 & 0xFF);


			rB = (color3 >> 16 & 0xFF);


			gA = (color2 >> 8 & 0xFF);


			gB = (color3 >> 8 & 0xFF);


			bA = (color2 & 0xFF);


			bB = (color3 & 0xFF);


		}


		int depth = BORDER_INSETS[bandStyle][0];


		int count = BORDER_INSETS[bandStyle].length;


		int th = BORDER_WIDTHS[bandStyle] - 1;


		for (int y = 0; y < height; y++) {


			int ix = 0;


			int len = 0;


			// Rows above count use the table top-down. When clipTop holds, the last count rows
			// mirror it through barY, so height 20 and count 4 map y 19 to barY 0.
			if (y < count) {


				ix = BORDER_INSETS[bandStyle][y];


				len = BORDER_GRADIENTS[bandStyle][y];


			} else if ((clipTop) && (y >= height - count)) {


				int barY = height - y - 1;


				ix = BORDER_INSETS[bandStyle][barY];


				len = BORDER_GRADIENTS[bandStyle][barY];


			}


			int left = useLeftPad ? ix : 0;


			int right = useRightPad ? ix : 0;


			int sides = left + right;


			if (needsInterior) {


				if (gradientFill) {


					// The ratio is 16.16 fixed point. Height 20 and y 10 give 32768, so a red
					// channel going from 0 to 200 becomes 0 + (32768*200 >> 16) = 100.
					int ratio = (y << 16) / height;


					int newR = (rA + (ratio * (rB - rA) >> 16)) << 16;


					int newG = (gA + (ratio * (gB - gA) >> 16)) << 8;


					int newB = bA + (ratio * (bB - bA) >> 16);


					graphics.setColor(newR | newG | newB);


				} else {


					graphics.setColor(color1);


				}


				graphics.drawRect(startX + left, startY + y, width - 1 - sides, 0);


			}


			if (drawBorder) {


				if (len > 0) {


					graphics.setColor(color);


					graphics.drawRect(startX + ix, startY + y, len - 1, 0);


					graphics.drawRect(startX + width - ix - len, startY + y, len - 1, 0);


				}


			}


		}


		if (drawBorder) {


			graphics.setColor(color);


			// The top and bottom edges span the width minus depth on both sides, and the left and
			// right edges run between the rounded rows, all th + 1 pixels thick.
			graphics.drawRect(startX + depth, startY, width - 1 - (depth << 1), th);


			graphics.drawRect(startX + depth, startY + height - 1 - th, width - 1 - (depth << 1), th);


			graphics.drawRect(startX, startY + count, th, height - 1 - (count << 1));


			graphics.drawRect(startX + width - 1 - th, startY + count, th, height - 1 - (count << 1));


			graphics.drawRect(startX + depth, startY + height - 1 - th, width - 1 - (depth << 1), th);


			graphics.drawRect(startX, startY + count, th, height - 1 - (count << 1));


			graphics.drawRect(startX + width - 1 - th, startY + count, th, height - 1 - (count << 1));


		}


	}


	public static void tileImageH(Graphics graphics, Image image, int startX, int startY, int distance, int vSpan, int itemHeight)


	{


		int width = image.getWidth();


		// Tiles are itemHeight tall and taken from source row 5, with the last one cut to the
		// remainder: distance 25 and itemHeight 10 draw 10, 10 and 5 rows.
		int extra = distance % itemHeight;


		boolean hasExtra = extra != 0;


		int count = distance / itemHeight + (hasExtra ? 1 : 0);


		for (int i = 0; i < count; i++) {


			int heightToUse = (hasExtra) && (i == count - 1) ? extra : itemHeight;


			graphics.drawRegion(image, 0, 5, width, heightToUse, 0, startX, startY + i * itemHeight, 20);


		}


	}






	public static void drawStretchedBar(Graphics graphics, Image image, int startX, int startY, int width,


			int height) {


		int imageWidth = image.getWidth();


		int imageHeight = image.getHeight();


		// Caps are half the bar or half the image, whichever is smaller. Height 30 with a 10-pixel
		// image gives 5-pixel caps and a 20-row middle filled with the colour of the image's left
		// pixel at mid height.
		int np = Math.min(height / 2, imageHeight / 2);


		if (np << 1 < height) {


			int[] rgb = new int[1];


			image.getRGB(rgb, 0, 1, 0, imageHeight / 2, 1, 1);


			graphics.setColor(rgb[0]);


			graphics.fillRect(startX, startY + np, width, height - (np << 1));


		}


		graphics.drawRegion(image, 0, 0, imageWidth, np, 0, startX, startY, 20);


		graphics.drawRegion(image, 0, imageHeight - np, imageWidth, np, 0, startX, startY + height - np, 20);


	}


	public static void tileImage(Graphics graphics, Image image, int startX, int startY, int width, int height)


	{


		int imageWidth = image.getWidth();


		int imageHeight = image.getHeight();


		int[] rgbSrc = new int[imageWidth];


		int stepY = StringUtil.fitSize(imageHeight, height);


		int stepX = StringUtil.fitSize(imageWidth, width);


		int outHeight = StringUtil.fitSize(imageHeight, stepY);


		int outWidth = StringUtil.fitSize(imageWidth, stepX);


		// The sampled result is centred in the target box, and source coordinates past the edge
		// are clamped to the last row or column.
		int offX = (width - outWidth) / 2;


		int offY = (height - outHeight) / 2;


		int[] rgbDest = new int[outWidth];


		for (int y = 0; y < outHeight; y++) {


			int sy = y * stepY;


			if (sy >= imageHeight) {


				sy = imageHeight - 1;


			}


			image.getRGB(rgbSrc, 0, imageWidth, 0, sy, imageWidth, 1);


			for (int x = 0; x < outWidth; x++) {


				int sx = x * stepX;


				if (sx >= imageWidth) {


					sx = imageWidth - 1;


				}


				rgbDest[x] = rgbSrc[sx];


			}


			graphics.drawRGB(rgbDest, 0, outWidth, startX + offX, startY + y + offY, outWidth, 1, true);


		}


	}






	public static final Image scaleImage(Image original, int maxWidth, int maxHeight, int flags) {


		int imageWidth = original.getWidth();


		int imageHeight = original.getHeight();


		int resultWidth;


		int resultHeight;


		// Fits inside maxWidth by maxHeight keeping the aspect ratio, then never exceeds the
		// original size: 200×100 into 50×50 gives 50×25.
		if (imageWidth >= imageHeight) {


			resultWidth = maxWidth;


			resultHeight = maxWidth * imageHeight / imageWidth;


			if (resultHeight > maxHeight) {


				resultHeight = maxHeight;


				resultWidth = maxHeight * imageWidth / imageHeight;


			}


		} else {


			resultHeight = maxHeight;


			resultWidth = maxHeight * imageWidth / imageHeight;


			if (resultWidth > maxWidth) {


				resultWidth = maxWidth;


				resultHeight = maxWidth * imageHeight / imageWidth;


			}


		}


		int thumbHeight = imageHeight < resultHeight ? imageHeight : resultHeight;


		int thumbWidth = imageWidth < resultWidth ? imageWidth : resultWidth;


		resultHeight = thumbHeight;


		resultWidth = thumbWidth;


		Image firstPass = original;


		int widthStart = original.getWidth();


		int heightStart = firstPass.getHeight();


		Image widthPass = Image.createImage(resultWidth, heightStart);


		Graphics widthGraphics = widthPass.getGraphics();


		// Step and position are 16.16 fixed point and start half a step in. Shrinking 100 columns
		// to 40 gives a step of 2.5 and reads source columns 1, 3, 6 and so on. A zero result
		// width makes this division throw.
		int stepHorizontal = (widthStart << 16) / resultWidth;


		int drawOffsetX = 0;


		int currentX = stepHorizontal / 2;


		for (int widx = 0; widx < resultWidth; widx++) {


			// Clipping to one destination column and shifting the source left by the sample
			// position copies exactly one source column there.
			widthGraphics.setClip(widx, 0, 1, heightStart);


			int sx = widx - (currentX >> 16);


			int sy = drawOffsetX;


			widthGraphics.drawImage(firstPass, sx, sy, 20);


			currentX += stepHorizontal;


		}


		firstPass = widthPass;


		widthPass = Image.createImage(resultWidth, resultHeight);


		Graphics scaledGraphics = widthPass.getGraphics();


		int stepVertical = (heightStart << 16) / resultHeight;


		drawOffsetX = 0;


		int currentY = stepVertical / 2;


		for (int heiy = 0; heiy < resultHeight; heiy++) {


			// The second pass repeats this on rows of the width-scaled image.
			scaledGraphics.setClip(drawOffsetX, heiy, resultWidth, 1);


			int sx = drawOffsetX;


			int sy = heiy - (currentY >> 16);


			scaledGraphics.drawImage(firstPass, sx, sy, 20);


			currentY += stepVertical;


		}


		return widthPass;


	}


}
