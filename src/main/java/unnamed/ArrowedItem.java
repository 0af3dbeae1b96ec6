/*
 * A focusable scrolling label that can carry arrow markers at its left and right edges, chosen by
 * a bit mask where bit 1 marks the left edge and bit 2 the right. The mask widens the matching
 * padding in setArrowState and makes paintLayer draw the arrows over the text. Selection fills the
 * background, turns scrolling on, and registers or removes a screen effect. The checked state
 * comes from dispatching the stored action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ArrowedItem extends ScrollingLabel implements Checkable, IndexPredicate {

	private AsyncAction action;

	/**
	 * Bit mask of edges that get an arrow: 0 means none and 3 means both.
	 */
	private int arrows;
	int itemId;

	public ArrowedItem(final AsyncAction action, final String label) {
		this(action, label, -1, 0);
	}

	public ArrowedItem(final AsyncAction action, final String label, final int id) {
		this(action, label, id, 0);
	}

	public ArrowedItem(final AsyncAction action, final String label, final int id,
			final int arrows) {
		this.action = action;
		this.arrows = arrows;
		this.itemId = id;
		setText(label);
		markResized(true);
		focusable = true;
	}

	/**
	 * Level 1 always gets the wide left padding, as does a left arrow. Level 0 uses the tooltip
	 * font and any other level uses the menu font.
	 */
	public final void setArrowState(final int level) {
		final int hpad = (level == 1)
				|| ((arrows & 1) != 0)
				? ResourceLoader.frameHeight
				: ResourceLoader.frameWidth;
		final int rpad = (arrows & 2) != 0
				? ResourceLoader.frameHeight
				: ResourceLoader.frameWidth;
		setPadding(hpad, ResourceLoader.frameSpacing, rpad, ResourceLoader.frameSpacing);
		setFont(level == 0 ? ResourceLoader.tooltipFont
				: ResourceLoader.menuFont);
		setAlignment(0);
	}

	public final void paint(final Graphics graphics) {
		paintLayer(graphics, 0);
	}

	public final void paintLayer(final Graphics graphics, final int ptype) {
		setScrolling(selected);
		if (selected) {
			graphics.setColor(ResourceLoader.menuBackColor);
			graphics.fillRect(posX, posY, width, height);
		}
		super.paintLayer(graphics, ptype);
		if (arrows != 0) {
			graphics.setColor(0);
			// Centres an arrow waveLength tall within the item height. The x offsets below centre
			// a waveSteps-wide arrow in a frameHeight-wide pad, so 20 and 8 place it 6 pixels from
			// the edge.
			final int arrowPos = posY + ((getHeight2() - ResourceLoader.waveLength) / 2);
			if ((arrows & 1) != 0) {
				ImageUtils.drawArrow(graphics, posX
						+ ((ResourceLoader.frameHeight - ResourceLoader.waveSteps) / 2),
						arrowPos, ResourceLoader.waveRight);
			}
			if ((arrows & 2) != 0) {
				ImageUtils.drawArrow(
						graphics,
						posX
								+ width
								- ((ResourceLoader.frameHeight - ResourceLoader.waveSteps) / 2)
								- ResourceLoader.waveSteps, arrowPos,
						ResourceLoader.waveLeft);
			}
		}

		// Registers a scroll effect while selected text overflows; setSelected(false) removes it
		// again.
		if (selected && needsScroll()) {
			ScreenManager.getInstance().addEffect(effectId, this);
		}
	}


	public void setSelected(final boolean selected) {
		super.setSelected(selected);
		if (!selected) {
			ScreenManager.getInstance().removeEffects(this);
		}
	}


	public final int getId() {
		return itemId;
	}

	public boolean isChecked() {
		return (AsyncAction.dispatchAction(action));
	}

	/**
	 * Compares the whole mask rather than single bits, so an item with both arrows (3) answers
	 * false for both -3 and -4.
	 */
	public final boolean hasPendingAt(final int command) {
		if (((arrows == 1) && (command == -3))
				|| ((arrows == 2) && (command == -4))) {

			return isChecked();
		} else {
			return false;
		}
	}

	public final boolean isAvailable(final int commandIndex) {
		return false;
	}

}
