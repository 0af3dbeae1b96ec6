/*
 * Stacks an optional wrapped text label above content that subclasses measure, size, lay out and
 * paint through the abstract methods. Height, width, layout and paint take the label into account
 * only while hasText is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class LabeledTextItem extends Widget {
	protected WrappedTextView textBox;
	private int kind;
	protected boolean hasText;

	public LabeledTextItem(int kind, String text) {
		this.kind = kind;
		// kind is set first because setText builds the label box from it.
		this.setText(text);
		this.focused = true;
	}

	/**
	 * Text that TextUtil.isNotEmpty rejects hides the label but keeps any existing box for reuse.
	 */
	public final void setText(String text) {
		if(TextUtil.isNotEmpty(text)) {
			if(this.textBox == null) {
				this.textBox = LabeledTextItem.createTextBox(this.kind);
			}
			this.textBox.setText(text);
			this.hasText = true;
		} else {
			this.hasText = false;
		}
	}

	public static WrappedTextView createTextBox(int kind) {
		WrappedTextView textBox = new WrappedTextView(kind);
		textBox.setFont(UiStyle.setFont);
		textBox.validate();
		textBox.setTextColor(UiStyle.getColor(kind, 1));
		return textBox;
	}

	public abstract int getContentHeight();

	public abstract void updateContent();

	public final int getHeight2() {
		// The label adds its own height plus the middle spacer to the content's spacers and
		// padding.
		int h = UiStyle.setSpacerVTop + this.paddingTop + this.getContentHeight() + (UiStyle.setSpacerVBottom + this.paddingBottom);
		if(this.hasText) {
			h += this.textBox.getHeight2() + UiStyle.setSpacerVMiddle;
		}
		return h;
	}

	public final void setWidth(int width) {
		super.setWidth(width);
		if(this.hasText) {
			this.textBox.setWidth(width);
		}
		this.applyWidth(width);
	}

	public abstract void applyWidth(int width);

	public final void layout() {
		if(this.hasText) {
			this.textBox.layout();
		}
		this.updateContent();
	}

	public final void paint(Graphics g) {
		// Content starts below the label and the middle spacer, matching getHeight2.
		int cx = TextUtil.mirrorX(this.x, this.width);
		int cy = this.y + (UiStyle.setSpacerVTop + this.paddingTop);
		// the optional label is drawn above the content
		if(this.hasText) {
			this.textBox.setPosition(cx, cy);
			this.textBox.paint(g);
			cy += this.textBox.getHeight2() + UiStyle.setSpacerVMiddle;
		}
		this.paintContent(g, cx, cy);
	}

	public abstract void paintContent(Graphics g, int x, int y);
}
