/*
 * Draws an array of frames into a mutable target image on its own thread. Each frame clears the
 * image to white, draws the frame, asks the canvas to repaint and then waits frameDelay. It stops
 * when the static running flag is cleared, which stops all animators, or when requestStop() is
 * called on this one.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ImageAnimator extends Thread {

	public static boolean running = true;
	private boolean stopped = false;
	private Canvas canvas;
	public javax.microedition.lcdui.Image[] frames;
	public javax.microedition.lcdui.Image target;
	public long frameDelay = 300L;
	private int currentFrame = -1;


	public ImageAnimator(Canvas canvas, javax.microedition.lcdui.Image target,
			javax.microedition.lcdui.Image[] frames, long frameDelay) {
		this.canvas = canvas;
		this.target = target;
		this.frames = frames;

		// Delays under 100 ms are ignored, so the 300 ms default stays.
		if (frameDelay >= 100L) {
			this.frameDelay = frameDelay;
		}
	}

	public void run() {

		int height = target.getHeight();
		int width = target.getWidth();

		while ( running && !stopped ) {

			currentFrame++;

			if ( currentFrame == frames.length ) { currentFrame = 0; }

			if ( frames[currentFrame] == null ) { continue; }

			if ( !target.isMutable() ) { continue; }

			Graphics g = target.getGraphics();

			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			g.drawImage(frames[currentFrame], 0, 0, Graphics.TOP | Graphics.LEFT);

			canvas.repaint();

			synchronized (this) {
				try {
					wait(frameDelay);
				} catch (InterruptedException _ex) {
				}
			}
		}

		// Redraws the last frame on exit; skipped if the loop never ran, since currentFrame
		// stays -1.
		if ( currentFrame >= 0 && frames[currentFrame] != null && target.isMutable() ) {
			target.getGraphics().drawImage( frames[currentFrame], 0, 0, Graphics.TOP | Graphics.LEFT );
		}
		
		canvas.repaint();
	}

	/**
	 * notifyAll ends the current frame wait at once, so the loop sees stopped without delay.
	 */
	public synchronized void requestStop() {
		stopped = true;
		notifyAll();
	}

}
