package unnamed;

/**
 * Screen used to display progress.
 */
public final class ProgressForm extends BaseScreen {
	private SelectableText statusLabel;
	private String title;

	private AnimatedImageItem progressAnim;

	/**
	 * Creates a new progress form.
	 * @param index community index
	 * @param logBoxTitle initial status text
	 * @param status not used
	 * @param keys keyboard adapter
	 */
	public ProgressForm(int index, String logBoxTitle, int status, SoftKeys keys) {
		super(index, keys);

		// Remember
		title = logBoxTitle;

		// Either ui without header or with header
		if (index != -1) {
			headerBar.setChildren(
				new Widget[] {
					(headerEnabled) ? new HeaderItem(index) : null,
					(overlayEnabled) ?
						CommunityController.getInstance().getPrimaryList() : CommunityController.getInstance().getSecondaryList()
				});
		} else {
			headerBar.setChildren(new Widget[] {
				new HeaderItem(index)
			});
		}

		// Create status text
		statusLabel = new SelectableText(index);

		// Format some fixed appearance properties
		statusLabel.setFont(StyleManager.fontMedium);
		statusLabel.setAlignment(0);
		statusLabel.setOffset(1, 0);

		statusLabel.setFocusable(true);
		statusLabel.setWidth(StyleManager.screenWidth);

		statusLabel.setPadding(4, 4, 4, 4);

		// Create the item
		progressAnim = new AnimatedImageItem(StyleManager.loadImageAt(index, "progress_anim.png"));

		// Frame delay, ...
		progressAnim.setFrames(250);
		progressAnim.setFocusable(true);

		// Add the animation and status to the body bar
		bodyBar.setChildren(
			new Widget[] {
				progressAnim,
				statusLabel
			});

		// Vertically balanced
		bodyBar.setOwner(new PageBackground(index, 1));
		bodyBar.setLayoutStale(1);

		// Display progress form text
		setStatus(title);
	}

	/**
	 * Update status text.
	 * @param text status text
	 */
	public final void setStatus(String text) {
		statusLabel.setText(text);
		statusLabel.refresh();

		// Relayout the body bar
		bodyBar.refresh();
	}

	public final void onEnter(Screen o, boolean isDirectHit, int phase) {
		if (screenId != -1) {
			AlertManager.getInstance().acquire(screenId);

			// Dismiss when the community's current screen is the sign-in screen
			if (isDirectHit &&
					(phase == 0 || phase == 2)) {
				if (CommunityController.getInstance().getScreen(screenId) instanceof SignInScreen) {
					AlertManager.getInstance().dismiss(screenId);
				}
			}
		}

		// Switch focus to the header bar
		if (isDirectHit) {
			if (phase == 0 || phase == 1) {
				focusBar(headerBar);
				root.refresh();
			}

			if (phase == 1) {
				// Animation only
				progressAnim.pause();
			} else if (phase == 2) {
				// Animation only
				progressAnim.resume();
			}
		}
	}

	public final void onLeave(Screen o, boolean isDirectHit) {
		if (title.equals(Strings.getString(screenId, Strings.LABEL_DISMISS))) {
			// Release our hold
			AlertManager.getInstance().release(screenId);
		}
	}

	public final IndexPredicate createOverlay() {
		if (screenId != -1) {
			return (overlayEnabled) ? CommunityController.getInstance().getPrimaryList() : CommunityController.getInstance().getSecondaryList();
		} else {
			return null;
		}
	}

	/**
	 * Hook for selecting a simple/complex header.
	 * @return child content component
	 */
	public final ItemStrip createHeader() {
		return (overlayEnabled) ? CommunityController.getInstance().getPrimaryList().createHeader() : null;
	}
}
