package unnamed;

/**
 * A screen indicating the progress of some operation by means of an animated progress indicator and a message.
 * <p>
 * The header shows either the primary or the secondary view of the application controller.
 *
 */
public final class ProgressScreen extends BaseListScreen
{

    /**
     * The message to show.
     */
    private String message;

    /**
     * The message label.
     */
    private WrappedTextView messageLabel;

    /**
     * The progress indicator item (an animation).
     */
    private AnimatedImageItem progressAnim;

    /**
     * The layout mode. In mode 1, pointer presses on one of the screen manager's items are not handled by this
     * screen.
     */
    private int layoutMode;

    /**
     * Creates a <em>Progress</em> screen for the given screen id.
     *
     * @param screenId
     *            the screen id, or -1 for none
     */
    public ProgressScreen(final int screenId, final String message, final int mode, final SoftkeyBar actionPair )
    {
        // A screenId of -1 means no community. The header then holds only a HeaderItem, shown
        // regardless of showHeader.
        super( screenId, actionPair );

        this.message = message;
        this.layoutMode = mode;

        if( screenId != -1 )
        {
            header.setChildren(new Widget[] {
                showHeader ? new HeaderItem(screenId) : null,
                showPrimary ? AppController2.getInstance().getCarousel() : AppController2.getInstance().getCarouselOverlay()
            });
        }
        else
        {
            header.setChildren(new Widget[] {
                new HeaderItem(screenId)
            });
        }

        messageLabel = new WrappedTextView(screenId);
        messageLabel.setFont( UiStyle.mediumFont );
        messageLabel.setAlignment( 0 );
        messageLabel.setOffset(1, 0);
        messageLabel.validate();
        messageLabel.setWidth( UiStyle.screenWidth );
        messageLabel.setPadding(4, 4, 4, 4);

        progressAnim = new AnimatedImageItem( UiStyle.loadImageAt(screenId, "progress_anim.png") );
        progressAnim.setFrames( 250 );
        progressAnim.validate();

        container.setChildren(new Widget[] { progressAnim, messageLabel });
        container.setBackground( new ScreenBackdrop(screenId, 1) );
        container.updateLayout();

        // setMessage lays out the label and then the container, so a message of a different length
        // resizes both.
        this.setMessage(this.message);
    }

    public final void setMessage(final String value)
    {
        messageLabel.setText(value);
        messageLabel.layout();
        container.layout();
    }

    public final void onEnter(final UserInterface screen, final boolean entering, final int type)
    {
        if( screenId != -1 )
        {
            // Alerts are reserved on every transition, whether entering or leaving, but only for
            // screens with an id.
            AlertManager.getInstance().reserve(screenId);

            // Alerts are hidden only when the controller's screen for this id is a SignInScreen.
            if( entering && (type == 0 || type == 2)  && AppController2.getInstance().getScreen(screenId) instanceof SignInScreen )
            {
                // Hide alerts during sign-in.
                AlertManager.getInstance().hide(screenId);
            }
        }

        if( entering )
        {
            // Types 0 and 1 lay out the header again. Type 1 (slide starts) pauses the animation and
            // type 2 (slide ends) resumes it. Type 0 leaves the animation as it is.
            if( type == 0 || type == 1 )
            {
                this.setLayout(header);
                screenManager.layout();
            }

            if( type == 1 )
            {
                progressAnim.pause();
            }
            else if( type == 2 )
            {
                progressAnim.resume();
            }
        }
    }

    /**
     * Returns the primary or the secondary view of the application controller, or null if this screen has no
     * screen id.
     *
     * @return the active view or null
     */
    public final AccessChecker getOverlay()
    {
        if( screenId != -1 )
        {
            if( showPrimary )
            {
                return AppController2.getInstance().getCarousel();
            }
            else
            {
                return AppController2.getInstance().getCarouselOverlay();
            }
        }
        return null;
    }

    /**
     * Unlike getOverlay, this does not check screenId. It returns null whenever the secondary
     * view is shown.
     */
    public final ImageStrip getFooter()
    {
        if( showPrimary )
        {
            return AppController2.getInstance().getCarousel().getParentStrip();
        }

        return null;
    }

    public final boolean onPointerMove(final int screenX, final int screenY, final int clientX, final int clientY)
    {
        // In mode 1, a press inside any screen-manager child returns false instead of reaching the
        // superclass.
        if( this.layoutMode == 1 )
        {
            // a press on one of the screen manager's items is not handled here
            final Widget[] children = screenManager.getChildren();

            for( int i = 0; i < children.length; i++ )
            {
                int cleft = children[i].getX();
                int ctop = children[i].getY();
                int cright = cleft + children[i].getWidth2();
                int cbottom = ctop + children[i].getHeight2();

                // Edges are inclusive. For example, a child at x=10 with width 20 matches clientX
                // from 10 to 30.
                if( clientX >= cleft && clientX <= cright &&
                    clientY >= ctop && clientY <= cbottom )
                {
                    return false;
                }
            }
        }

        return super.onPointerMove(screenX, screenY, clientX, clientY);

    }

}// end ProgressScreen
