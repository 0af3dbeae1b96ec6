/*
 * Shows one item of an image gallery as a card: a centred picture with its reflection, arrows for
 * previous and next, a name, a "(n/total)" position, a size and a description. setItem loads an
 * item's data and picks the supplied image, a loading placeholder or a not-available image.
 * Activating the card through isEnabled either starts an ImageLoadThread behind a progress screen
 * or opens the loaded image in ImageViewer. onImageLoaded receives the result from that thread.
 * paint computes imageX, the image centre, and the pointer handlers later use it to hit-test the
 * arrow zones, so they depend on the last paint.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarouselCard extends Widget implements Enableable {

	private ScrollingLabel nameField;
	private ScrollingLabel indexField;
	private ScrollingLabel sizeField;
	private ScrollingLabel descriptionField;
	/**
	 * Community whose strings, colours and screen stack the card uses; setCommunityIndex also
	 * refreshes textColor.
	 */
	private int communityIndex;
	/**
	 * image is what paint draws (supplied, loading or missing); loadedImage is the full image that
	 * ImageLoadThread delivered. setItem clears loadedImage whenever the item key changes.
	 */
	private Image image = null;
	private Image loadedImage =null;
	private String currentUrl;
	private Image loadingImage;
	private Image missingImage;
	private boolean hasPrevious;
	private boolean hasNext;
	/**
	 * Layout width: the screen width from the constructor until setWidth replaces it.
	 */
	private int width3=0;
	private boolean downloadRequested = false;
	private boolean downloadInProgress;
	/**
	 * url + name of the last item, compared in setItem to tell a new item from a repaint of the
	 * same one.
	 */
	private String lastKey;
	private Image thumbnail;
	private int position=0;
	/**
	 * Horizontal centre of the image relative to x, written by paint and read by the pointer
	 * handlers.
	 */
	private int imageX;
	private int textColor=0xFFFFFF;
	private static int backgroundColor = 0xFFFFFF;

	/**
	 * Every path returns true. Nothing happens unless setItem allowed a download and the card is
	 * not showing the loading placeholder. With no loaded image it shows a progress screen whose
	 * cancel softkey runs action 99, displays it, marks the download as running and starts the
	 * loader thread. With a loaded image it makes ImageViewer the current screen, records the
	 * gallery page as the viewer's previous screen, and displays it.
	 */
	public final boolean isEnabled() {

        if(!downloadRequested)
          return true;
        if (image == loadingImage)
          return true;
        if (loadedImage == null)
        {
			String msg = Strings.getString(communityIndex, Strings.LOADING_MESSAGE);
		    MenuEntry cancel = new MenuEntry(Strings.getString(communityIndex, Strings.CANCEL_LABEL), new ActionTask(communityIndex, 99));
		    SoftkeyBar softkeys = new SoftkeyBar( null, cancel);
		    ActionTask.showScreen(communityIndex, msg, 1, softkeys, false);
		    AppController2.getInstance().returnToHome();
		    downloadInProgress = true;
		    new ImageLoadThread(this).start();
		}else {
		
            // Image is visible so open full view for image.
            ImageViewer viewer = ImageViewer.getInstance(communityIndex);
            ImageViewer.setPreviousScreen(ImageCache.getInstance().getCurrentItem());
            AppController2.getInstance().setCurrentScreen(viewer);
            viewer.setImage(loadedImage, 1);

        AppController2.getInstance().returnToHome();
	}
        return true;
	}
	

	public CarouselCard(int community) {
		super();
		communityIndex = community;

		// name label
		nameField = new ScrollingLabel();
		nameField.validate();
		nameField.setFont(UiStyle.mediumFont);
		nameField.setAlignment(0);

		// load some stock thumbnails
		loadingImage = UiStyle.loadImage("loading.png",true);
		missingImage = UiStyle.loadImage("imageNA.png",true);
		image=loadingImage;

		// index
		indexField = new ScrollingLabel();
		indexField.validate();
		indexField.setFont(UiStyle.smallBoldFont);
		indexField.setAlignment(0);
		indexField.setText("");

		// size
		sizeField = new ScrollingLabel();
		sizeField.validate();
		sizeField.setFont(UiStyle.smallBoldFont);
		sizeField.setAlignment(0);
		sizeField.setText("");
		sizeField.setFitWidth(true);

		// description
		descriptionField = new ScrollingLabel();
		descriptionField.validate();
		descriptionField.setFont(UiStyle.smallBoldFont);
		descriptionField.setAlignment(0);
		descriptionField.setText("");
		// Default width until setWidth is called; getItemHeight and paint use it for centring.
		width3 = UiStyle.screenWidth;

		// get our text color
		textColor = UiStyle.getColor(community, 3);


	}

    /**
     * position is 0-based and total is the item count. The reflected thumbnail is rebuilt only for
     * a supplied or missing image; the loading branch keeps the old one, which paint then skips.
     */
    public final void setItem(String name, long size, String description, Image img, String url, int position, int total, boolean thumbnailRequested) {

    	String key;

		// save our position
		this.position = position;

		// calculate key
    	key = url + name;
    	// A change of url or name is a new item, so a full image loaded for the old one must not
    	// be shown for it.
    	if (!key.equals(lastKey)) {

    		// save new key
    		lastKey = key;

    		// force load if key changed
    		loadedImage = null;
     	
    	}

        // update navigation arrows
    	hasPrevious = true;
    	hasNext = true;
    	// Arrows: position 0 of 3 has next only, position 2 of 3 has previous only, and a total
    	// below 2 has neither.
    	if (position == 0) {
    		hasPrevious = false;
    	}
    	if (position == total - 1) {
    		hasNext = false;
	            	}
    	if (total < 2) {
    		hasNext = false;
    		hasPrevious = false;
	            	}
        	

		// store whether a download may be requested
		downloadRequested = thumbnailRequested;
		downloadInProgress = false;

		// set name
		nameField.setText(name);
		nameField.layout();

		// set position
		indexField.setText ("(" + (position + 1) + "/" + total + ")");

        	// set image
    	currentUrl = url;
		if (img != null) {

			// set image
			image = img;
	
			// build thumbnail
			thumbnail = ImageViewer.reflectImage(image);

		} else if (thumbnailRequested) {

			// show loading
			image = loadingImage;

			// drop any previously loaded image
			loadedImage = null;

		} else {
			
			// not available
			image = missingImage;
			thumbnail = ImageViewer.reflectImage(image);

		}

		// set size
		if (size > 1024) {
			sizeField.setText(((int) (size / 1024)) + " KB");
		} else {
			sizeField.setText(size + " B");
		}

		// set description
		descriptionField.setText(description);

    }

    /**
     * Called with the loader thread's result. A successful load while the download is marked
     * running and a ProgressScreen is current restores the screen and calls isEnabled again, which
     * now reaches the viewer branch. A null result restores the screen and shows alert 16 with an
     * error title and text. A success under any other condition only stores the image for the next
     * activation.
     */
    public final void onImageLoaded(Image img) {

		// set the image
		loadedImage = img;

		// check if we're already on the progress screen
		if (img !=null && downloadInProgress && (AppController2.getInstance().getCurrentScreen() instanceof ProgressScreen)) {

			// restore screen back to what it was
			AppController2.getInstance().restoreScreen(communityIndex);

			// reset download
			downloadInProgress = false;

			// show new image
       isEnabled();

		} else if (img == null) {

			// restore screen back to what it was
			AppController2.getInstance().restoreScreen(communityIndex);

			// show alert
        	Hashtable params = new Hashtable();
        	params.put("title", Strings.getString(communityIndex, Strings.TITLE_ERROR));
        	params.put("text", Strings.getString(communityIndex, Strings.MESSAGE_DOWNLOAD_FAILED));
        	AlertManager.getInstance().showWithData(communityIndex, 16, params);

			// reset download
			downloadInProgress = false;
		}

	}	

	public final void paint(Graphics g) {
		paint(g, 0);
	}

	/**
	 * Style 1 paints only the name, and only while isFieldVisible holds; any other style paints
	 * the whole card.
	 */
	public final void paint(Graphics g, int style) {
		nameField.setScrolling(isFieldVisible(nameField));

		if (style == 1) {

			// paint the control
			if (isFieldVisible(nameField)) {
				g.setColor(textColor);
				nameField.paintBackground(g);
				nameField.paint(g, style);
			}

		} else {

        // paint the control
        	g.setColor(backgroundColor);
        	g.fillRect(x, y, width, getItemHeight());

		// cursorY walks down the card. The image centre sits half of maxImageSize below the
		// presence height, and its reflection three quarters of maxImageSize plus 4 below that
		// centre.
		int cursorY = UiStyle.contactSlotPresenceH;
		imageX = 0;
		if (image != null) {
			cursorY += ChatScreen2.maxImageSize / 2;
			// Centre of the image across width3: for width3 240 and an image 100 wide, (240 - 100)
			// / 2 + 50 = 120.
			imageX = (width3 - image.getWidth()) / 2;
			imageX += image.getWidth()/2;
			g.drawImage(image, x + imageX, y + cursorY, Graphics.HCENTER | Graphics.VCENTER);
			// draw reflection 					
			if(image != loadingImage && thumbnail != null)
				g.drawImage(thumbnail, x + imageX, y + cursorY + (ChatScreen2.maxImageSize * 3 / 4) + 4, Graphics.HCENTER | Graphics.VCENTER);
			if(isHidden()){
				g.setColor(UiStyle.getColor(communityIndex, 2));
				g.drawRect(x + imageX - 3 - (image.getWidth() + 1) / 2, y + cursorY - 3 - (image.getHeight() + 1) / 2, image.getWidth() + 6, image.getHeight() + 6);
			}
			cursorY += ChatScreen2.maxImageSize / 2;
			cursorY += UiStyle.contactItemSpacersTop[0];

			// The arrows are drawn 10 pixels outside the image's left and right edges, level with
			// the top of the image band, whenever either neighbour exists.
			int startX = imageX-10-image.getWidth()/2;
			int endX = imageX+image.getWidth()/2+10;
			int startY = cursorY-(ChatScreen2.maxImageSize/2);
			if(hasPrevious || hasNext) {
				g.setColor(0x01);
				g.fillTriangle(x + startX, y+startY, x+startX, y+startY+10, x+startX-10,y+startY+5);
				g.setColor(0x01);
				g.fillTriangle(x + endX, y+startY, x+endX, y+startY+10, x+endX+10,y+startY+5);
			}
			cursorY += ChatScreen2.maxImageSize / 4;
		}
		
		// draw name centered
		int xSpan = width-(2* UiStyle.avatarSlotSizes[0]);
		g.setColor(textColor);
		nameField.layout();
		if (nameField.getTextWidth() > xSpan) nameField.setWidth(xSpan);
		nameField.setPosition(x + (width3-nameField.getTextWidth())/2, y + cursorY + (UiStyle.contactItemSpacersTop[0]));
        nameField.paint(g);
        cursorY += nameField.getFontHeight();
        cursorY += UiStyle.contactItemSpacersTop[0];

		// draw position
       	g.setColor(textColor);
		indexField.layout();
        indexField.setWidth(indexField.getTextWidth() + UiStyle.avatarSlotSizes[0]);
		indexField.setPosition(x + UiStyle.avatarSlotSizes[0], y + (UiStyle.contactItemSpacersTop[0]));
        indexField.paint(g);

		// draw size right aligned
		sizeField.layout();
        sizeField.setWidth(sizeField.getTextWidth());
        sizeField.setPosition(x + width3 - UiStyle.avatarSlotSizes[0] - sizeField.getTextWidth(), y + cursorY);
        sizeField.paint(g);

		// draw description in left over space
		descriptionField.layout();
        descriptionField.setWidth(descriptionField.getTextWidth() + UiStyle.avatarSlotSizes[0]);
        descriptionField.setPosition(x + UiStyle.avatarSlotSizes[0], y + cursorY);
        descriptionField.paint(g);

        	// draw separator
        	g.setColor(UiStyle.getColor(communityIndex, 2));
        	g.fillRect(x, y + getItemHeight() - 2, width3, 2);

    	}

    	// schedule if scrolling
    	boolean scrollingScheduled = (hidden && nameField.isTextOverflowing());
    	if (scrollingScheduled) {
    		MainCanvas.getInstance().scheduleEffect(ScrollingLabel.scrollDelay, this);
    	}
	     
	}

	/**
	 * Must match what paint draws: two spacers, the index line, one and a half image sizes when an
	 * image is set, the name, the taller of description and size, an extra spacer in landscape,
	 * and 10 pixels.
	 */
	private int getItemHeight() {
		return (UiStyle.contactItemSpacersTop[0] * 2) +	// top and middle margins
			indexField.getFontHeight() +
			(image != null ? (ChatScreen2.maxImageSize * 3) / 2 : 0) +
			nameField.getFontHeight() +
			(Math.max(descriptionField.getFontHeight(), sizeField.getFontHeight()) * 1) +
			(UiStyle.landscape ? UiStyle.contactItemSpacersTop[0] : 0 ) +
               		10;
	}

	public final int getHeight2() {
		return getItemHeight();
	}

	/**
	 * The name field gets the width minus the avatar and presence slot sizes, offset and span.
	 */
	public final void setWidth(int value) {
		super.setWidth(value);

		// adjust fields
		width3 = value;
		int w = value - (UiStyle.avatarSlotSizes[0] + UiStyle.contactSlotPresenceW + UiStyle.avatarSlotOffsets[0] + UiStyle.avatarSlotSpans[0]);
		nameField.setWidth(w);
	}

	/**
	 * True only while the card is hidden and the field's text overflows.
	 */
	private boolean isFieldVisible(ScrollingLabel field) {
		if (hidden) {
			if (field.isTextOverflowing()) return true;
		}
		return false;
	}

	public final String getName() { return nameField.getText(); }

	public final boolean hasCustomImage() { return (image != null && image != missingImage && image != loadingImage); }

	public final int getCommunityIndex() { return communityIndex; }

	public final void setCommunityIndex(int value) {
		communityIndex = value;
		textColor = UiStyle.getColor(value, 3);
	}

	static int getPosition(CarouselCard card) {
		return card.position;
	}

	/** The gallery page that shows this card. */
	final UserInterface getContainer() {
		return ImageCache.getInstance().getCurrentItem();
	}

	/**
	 * x is mirrored first so the zones work in both text directions. With an arrow shown, a tap
	 * from 3 to 5 pixels left of the image's left edge reports 0, and from 5 pixels right of its
	 * right edge to width - 3 reports 1; both consume the event. Example: imageX 120 and width 100
	 * give a left zone of 3 to 65 and a right zone starting at 175. Any other tap reports 3 and
	 * falls through to the default handling.
	 */
	public final boolean onPointerReleased(int x, int y, int height, int idx) {


		x = TextUtil.mirrorX(x, 0);
		height = TextUtil.mirrorX(height, 0);
      
		if (hasPrevious || hasNext) {

			// calculate image clicked
			int offset = image != null ? image.getWidth() : loadingImage.getWidth();
			int leftEndX= imageX-offset/2;
			int rightStartX=imageX-offset/2+5 + offset;
          
			// check if in previous image or next image
			if ((x >= 3) && (x <= leftEndX - 5)) {
				listener.onTick(timestamp, 0);
				return true;
			} else if ((x>=rightStartX) && (x <= getWidth2()-3) ) {
				listener.onTick(timestamp, 1);
				return true;
			}
		}

		// treat as normal
		listener.onTick(timestamp, 3);
		return super.onPointerReleased(x, y, height, idx);
	}
	
	/**
	 * A drag whose mirrored x lies within the image's width reports 5; every drag then goes to the
	 * default handling.
	 */
	public final boolean onPointerDragged(int x, int y, int height, int idx) {


		x = TextUtil.mirrorX(x, 0);
		height = TextUtil.mirrorX(height, 0);

		int offset = image != null ? image.getWidth() : loadingImage.getWidth();
           
		if(x>=imageX-offset/2 && x<=imageX+offset/2 ) {
			listener.onTick(timestamp, 5);
		}
		
		// treat as normal
		return super.onPointerDragged(x, y, height, idx);
	}
}
