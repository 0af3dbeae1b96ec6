/*
 * Paints an image inside the widget's clipped bounds in one of three ways: as a plain image, as
 * scaled tiles of a fitted source rectangle, or as a vertical strip of frames. In animated mode,
 * each paint picks a frame from MainCanvas's elapsed milliseconds and clips to that frame. It
 * shifts the image upward so only that frame shows. Unless paused, it then schedules the next
 * repaint after frameDelay, so painting itself drives the animation. frameHeight is shared by the
 * constructors, setFrames, getHeight2 and paint, and it decides the reported height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * AnimatedImageItem is a vertical strip of frames that will be painted
 * sequentially at a constant rate.
 */
public final class AnimatedImageItem extends Widget
{
    private Image image;
    private int frameDelay;
    private int frameCount;
    private int frameHeight;

    private boolean animated;
    private boolean paused;
    private int alignment = 1;
    
    /**
     * Source rectangle for fill drawing
     */
    private int[] sourceRect = null;
    private int mode = 0;

    /**
     * Constructor for default behavior (static image).
     * 
     * @param image multi-frame image
     */
    public AnimatedImageItem(Image image)
    {
        this.image = image;
        this.frameHeight = image.getHeight();
    }

    /**
     * Constructor for mosaic drawing
     * 
     * @param image
     *            image object to draw
     * @param sourceX
     *            source rectangle width
     * @param sourceY
     *            source rectangle height
     */
    public AnimatedImageItem(Image image, int sourceX, int sourceY,int style)
    {
        this.image = image;
        this.mode = 1;
        // fitSize returns a pair whose [0] is later used as the drawn width and [1] as the item's
        // frame height.
        sourceRect = TextUtil.fitSize(sourceX, sourceY, image.getWidth(), image.getHeight());
        this.frameHeight = sourceRect[1];
    }

    public final void setFrames(int frameCount)
    {
        // The count comes from the image's proportions, treating each frame as square: a 32-wide,
        // 128-tall strip gives 4 frames of 32 pixels. An image wider than it is tall gives 0, and
        // the division two lines below then throws ArithmeticException.
        int realFrameCount = (image.getHeight() / image.getWidth());
        // 250 ms per frame gives four frames per second.
        this.frameDelay = 250;
        this.frameCount = realFrameCount;
        animated = true;
        this.frameHeight = image.getHeight() / realFrameCount;
    }

    public final void pause()
    {
        paused = true;
    }

    public final void resume()
    {
        paused = false;

        // paint stops scheduling repaints while paused, so one repaint is needed here to restart
        // the chain.
        MainCanvas.getInstance().scheduleRepaint(frameDelay);
    }
    
    public final int getHeight2()
    {
    	// Once validated, the height covers a single frame plus padding, not the whole strip.
    	if (validated)
    	{
    		return paddingTop + frameHeight + paddingBottom;
    	}
    	return height;
    }

    public final void paint(Graphics g)
    {
    	if (image != null)
    	{
    		saveClip(g);
    		// saveClip and restoreClip bracket every clip change made in this method.
    		g.clipRect(this.x,this.y,getWidth2(),getHeight2());
    		
    		int w = this.sourceRect != null ? sourceRect[0] : image.getWidth();
	        // Alignment 0 is left-aligned and any other value centres: a 100-wide widget with a
	        // 40-wide image draws at x + 30.
	        int x = alignment == 0 ? this.x :
			    				   this.x + (getWidth2() - w) / 2; 
	        // Before validation the frame is centred vertically in the stored height.
	        int y = this.y + (validated ? paddingTop : (height - frameHeight)/2);
	    
	        if (animated)
	        {
	            int currentFrame;
	            // With 1300 ms elapsed, a 250 ms delay and 4 frames, 1300/250 = 5 and 5 % 4 = 1,
	            // so the image is drawn one frameHeight higher.
	            currentFrame = (MainCanvas.getInstance().getElapsedMillis() /
	                                                    frameDelay) % frameCount;
	            // This narrower clip keeps the neighbouring frames of the strip hidden.
	            g.clipRect(x,y,w,frameHeight);
	            g.drawImage(image, x, y - currentFrame * frameHeight,
	            							Graphics.LEFT | Graphics.TOP);
	            
	            if (!paused)
	            {
	                // animate continuously
	                MainCanvas.getInstance().scheduleRepaint(frameDelay);
	            }
	        }
	        else
	        {
	        	// Only the mosaic constructor sets mode 1.
	        	if (mode == 1 && sourceRect != null)
	        	{
	        		GraphicsUtils.drawScaledTiles(g, image, x, y, sourceRect[0], sourceRect[1]);
	        	}
	        	else
	        	{
	        		g.drawImage(image,x,y,Graphics.LEFT | Graphics.TOP);
	        	}
	        }
	        restoreClip(g);
    	}
    }
}
