package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles low-level graphics operations, such as drawing borders, resizing images, etc.
 */
public final class GraphicsUtils {
	/**
	 * A row of translucent white pixels used to cover the screen.
	 */
	private static int[] rowBuffer;

	/**
	 * The horizontal inset of each corner row.
	 */
	private static final int[][] cornerOffsets = new int[][] {{0}, {2, 1}, {4, 2, 1, 1}, {3, 1, 1, 0}, {5, 3, 2, 1, 1, 0}};
	/**
	 * The width of the corner stroke on each border row.
	 */
	private static final int cornerWidths[][] = new int[][] {{0}, {0, 1}, {0, 2, 1, 1}, {0, 2, 3, 3}, {0, 2, 4, 3, 2, 3}};
	/**
	 * Outline thickness per shape. cornerOffsets, cornerWidths and this table are all indexed by
	 * the same shape value, 0 to 4.
	 */
	private static final int cornerThickness[] = new int[] {1, 1, 1, 2, 2};

	public static void fillBackground(Graphics graphics) {

		int bufferWidth = UiStyle.screenWidth;
		int bufferHeight = UiStyle.screenHeight;

		// The row is rebuilt only when the screen gets wider. backgroundAlpha goes into the top
		// byte over white.
		if (rowBuffer == null || rowBuffer.length < bufferWidth) {
			rowBuffer = new int[bufferWidth];
			int rgb = (UiStyle.backgroundAlpha << 24) | 0xffffff;
			for (int i = 0; i < bufferWidth; i++) {
				rowBuffer[i] = rgb;
			}
		}

		for (int i = 0; i < bufferHeight; i++) {
			// Blends one row per call with alpha processing on, reusing the same single-row buffer
			// for every line.
			graphics.drawRGB(rowBuffer, 0, bufferWidth, 0, i, bufferWidth, 1,true);
		}

	}

	public static void drawTicks(Graphics g, int x, int y, int[][] widths) {
		int len = widths[0].length;

		for (int i = 0; i < len; i++) {
			// widths[0] holds insets and widths[1] run lengths. drawRect with height 0 and width w
			// - 1 covers exactly w pixels of one row.
			g.drawRect(x + widths[0][i], y + i, widths[1][i] - 1, 0);
		}

	}

	/**
	 * Draws the given border onto the given <tt>graphics</tt> context.
	 *
	 * @param graphics    a graphics context
	 * @param x           the x offset at which to draw the top-left corner
	 * @param y           the y offset at which to draw the top-left corner
	 * @param width       the width of the border, in pixels
	 * @param height      the height of the border, in pixels
	 * @param flags       flags selecting the outline, the fill and which corners are rounded
	 * @param shape       the shape to use to draw corners
	 * @param colors      the colors for the outline and fill selected by <tt>flags</tt>
	 */
	public static void drawBorder(Graphics graphics, int x, int y, int width, int height, int flags, int shape, int[] colors) {
		// Parse the flag argument
		boolean solidCorners = (flags & 1) != 0;
		boolean gradient = (flags & 2) != 0;
		boolean vertGradient = (flags & 4) != 0;
		// Bits 8, 16 and 32 turn features off when set. Colors are taken in order: the outline
		// color first if bit 1 is set, then the fill or the gradient start and end.
		boolean left = (flags & 8) == 0;
		boolean right = (flags & 16) == 0;
		boolean top = (flags & 32) == 0;
		boolean quickGradient = (gradient | vertGradient);

		int fillColor = 0;
		int solidColor = 0, gradFrom = 0, gradTo = 0;
		if (solidCorners) {
			solidColor = colors[0];
		}
		if (gradient) {
			fillColor = solidCorners ? colors[1] : colors[0];
		}
		if (vertGradient) {
			gradFrom = solidCorners ? colors[1] : colors[0];
			gradTo = solidCorners ? colors[2] : colors[1];
		}

		int r1 = 0, r2 = 0, g1 = 0, g2 = 0, b1 = 0, b2 = 0;
		if (vertGradient) {
			// Extract RGB components of endpoints for use in drawing a gradient
			r1 = (gradFrom >> 16) & 0xFF;
			r2 = (gradTo >> 16) & 0xFF;
			g1 = (gradFrom >> 8) & 0xFF;
			g2 = (gradTo >> 8) & 0xFF;
			b1 = (gradFrom & 0xFF);
			b2 = (gradTo & 0xFF);
		}

		// Number of pixels in parts of the shape
		int radius = cornerOffsets[shape][0];
		int length = cornerOffsets[shape].length;
		// Less one because a drawRect of extent t covers t + 1 pixels.
		int thickness = cornerThickness[shape] - 1;

		// Draw each row from top to bottom
		for (int i = 0; i < height; i++) {

			// The horizontal inset of the corner arc on this row
			int yOffset = 0;
			// The width of the corner stroke on this row
			int xOffset = 0;

			// Top corners
			if (i < length) {
				yOffset = cornerOffsets[shape][i];
				xOffset = cornerWidths[shape][i];
			} else if (left && i >= height - length) {
				// Bottom corners, mirrored
				int j = (height - i - 1);
				yOffset = cornerOffsets[shape][j];
				xOffset = cornerWidths[shape][j];
			}

			int totalR = right ? yOffset : 0;
			int totalT = top ? yOffset : 0;

			// Draw a gradient or solid fill row
			if (quickGradient) {
				if (vertGradient) {
					// Get the current percent complete in determining the next color
					int perc = (i << 16) / height;
					int r = r1 + ((perc * (r2 - r1)) >> 16);
					int g = g1 + ((perc * (g2 - g1)) >> 16);
					int b = b1 + ((perc * (b2 - b1)) >> 16);
					graphics.setColor((r << 16) | (g << 8) | b);
				} else {
					graphics.setColor(fillColor);
				}
				// drawRect of width w covers w + 1 pixels, so the minus one keeps the row within
				// width.
				graphics.drawRect(x + totalR, y + i, width - 1 - totalR - totalT, 0);
			}

			// Draw the corner shape
			if (solidCorners && (xOffset > 0)) {
				graphics.setColor(solidColor);
				graphics.drawRect(x + yOffset, y + i, xOffset - 1, 0);
				graphics.drawRect(x + width - yOffset - xOffset, y + i, xOffset - 1, 0);
			}
		}

		if (solidCorners) {
			// Draw outside stroke that connects arcs
			int thiccc = thickness;
			graphics.setColor(solidColor);
			// top
			graphics.drawRect(x + radius, y, width - 1 - (radius << 1), thiccc);
			// bottom
			graphics.drawRect(x + radius, y - thiccc + height - 1, width - 1 - (radius << 1), thiccc);
			// left
			graphics.drawRect(x, y + length, thiccc, height - (length << 1) - 1);
			// right
			graphics.drawRect(x - thiccc + width - 1, y + length, thiccc, height - (length << 1) - 1);
		}

	}

	/**
	 * Repeats a horizontal strip of <tt>image</tt> downwards from <tt>(x, y)</tt> until
	 * <tt>length</tt> pixels have been covered; the last tile is cut short if needed.
	 *
	 * @param graphics a graphics context
	 * @param image    the source image
	 * @param x        the x offset of the first tile
	 * @param y        the y offset of the first tile
	 * @param length   the total height to fill, in pixels
	 * @param width    the y offset of the strip within the image
	 * @param height   the tile height
	 */
	public static void tileImage(Graphics graphics, Image image, int x, int y, int length, int width, int height) {
		int imageWidth = image.getWidth();
		// height must be greater than 0. For example, length 25 and height 10 give 3 tiles, the
		// last one 5 pixels tall.
		int remainder = length % height;
		boolean clip = remainder != 0;
		int windows = (length / height) + (clip ? 1 : 0);
		int offsetX = x;
		int offsetY = y;
		int curHeight = height;
		int curWidth = imageWidth;

		for (int i = 0; i < windows; i++) {
			// Limit the edges to the fill rectangle
			if (clip && i == windows - 1) {
				curHeight = remainder;
			}
			// width is used as the source y of the strip, not as a width.
			graphics.drawRegion(image, 0, width, curWidth, curHeight, 0, offsetX, offsetY + (i
					* height), Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Draws the top and bottom halves of <tt>image</tt> as endcaps and fills the space between
	 * them with the color of the image's middle row.
	 *
	 * @param g       a graphics context
	 * @param image   the image to draw
	 * @param x       the x offset of the top-left corner of the image
	 * @param y       the y offset of the top-left corner of the image
	 * @param width   the total width of the image being drawn
	 * @param height  the total height of the image being drawn, including endcaps
	 */
	public static void drawEndcaps(Graphics g, Image image, int x, int y, int width, int height) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		int offset;

		// Find the appropriate radius to display caps and fill in center with
		// a solid color
		offset = Math.min(height / 2, imageHeight / 2);
		if (offset << 1 < height) {
			int[] color = new int[1];
			// The fill color is the first pixel of the image's middle row.
			image.getRGB(color, 0, 1, 0, imageHeight / 2, 1, 1);
			g.setColor(color[0]);
			g.fillRect(x, y + offset, width, height - (offset << 1));
		}

		g.drawRegion(image, 0, 0, imageWidth, offset, 0, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(image, 0, imageHeight - offset, imageWidth, offset, 0, x, y + height - offset, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawScaledTiles(Graphics g, Image image, int x, int y, int width, int height) {
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		int[] numPixels = new int[imageWidth];
		int resizedY = 0;
		int xPadding = 0;
		int yPadding = 0;

		// find sampling steps and the scaled size
		int tileHeight = TextUtil.divide(imageHeight, height);
		int tileWidth = TextUtil.divide(imageWidth, width);

		int resizedHeight = TextUtil.divide(imageHeight, tileHeight);
		int resizedWidth = TextUtil.divide(imageWidth, tileWidth);

		// Centres the scaled tiles in the target rectangle.
		xPadding = (width - resizedWidth) / 2;
		yPadding = (height - resizedHeight) / 2;

		int scaledData[] = new int[resizedWidth];

		while (resizedY < resizedHeight) {
			// sample one source row
			image.getRGB(numPixels, 0, imageWidth, 0, (resizedY * (tileHeight)) >= imageHeight ? imageHeight - 1: (resizedY * (tileHeight))
					, imageWidth, 1);
			for (int i = 0; i < resizedWidth; i++) {
				scaledData[i] = numPixels[(i * tileWidth) >= imageWidth ? imageWidth - 1: (i * tileWidth) ];

			}
			// draw the scaled row
			g.drawRGB(scaledData, 0, resizedWidth, x + xPadding, y + resizedY + yPadding, resizedWidth, 1, true);
			resizedY++;
		}

	}
	public static final Image scaleImage(Image src, int width, int height, int maxDeviation) {


		int newHeight = 0, newWidth = 0;
		if(src.getWidth() >= src.getHeight()){
			newWidth = width;
			newHeight = (width*src.getHeight())/src.getWidth();
			if(newHeight > height){
				newHeight = height;
				newWidth = (height*src.getWidth())/src.getHeight();
			}
		}
		else{
			newHeight = height;
			newWidth = (height*src.getWidth())/src.getHeight();
			if(newWidth > width){
				newWidth = width;
				newHeight = (width*src.getHeight())/src.getWidth();
			}
		}
		// The aspect ratio is kept and the result is never larger than the source. For example, a
		// 100x50 source into 40x40 gives 40x20. A zero dimension throws ArithmeticException in the
		// step division.
		height = src.getHeight()  < newHeight ? src.getHeight()  : newHeight;
		width = src.getWidth()  < newWidth ? src.getWidth()  : newWidth;

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int stepX = (srcWidth << 16) / width;
		int stepY = (srcHeight << 16) / height;
		Image tmp = Image.createImage(width, srcHeight);
		Graphics g = tmp.getGraphics();
		// Starting at half a step samples pixel centres. For example, 100 pixels into 40 steps 2.5
		// pixels at a time, starting at 1.25.
		int posX = stepX / 2;
		for (int i = 0; i < width; i++) {
			g.setClip(i, 0, 1, srcHeight);
			// The one-column clip with this shift copies source column posX >> 16 into column i.
			// Rows are done the same way in a second pass.
			g.drawImage(src, i - (posX >> 16), 0, Graphics.TOP | Graphics.LEFT);
			posX += stepX;
		}
		Image resizedImage = Image.createImage(width, height);
		g = resizedImage.getGraphics();
		int posY = stepY / 2;
		for (int i = 0; i < height; i++) {
			g.setClip(0, i, width, 1);
			g.drawImage(tmp, 0, i - (posY >> 16), Graphics.TOP | Graphics.LEFT);
			posY += stepY;
		}
		return resizedImage;



	}
}
