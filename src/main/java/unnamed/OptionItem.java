/*
 * Wraps a T9 text input, either a single-line field or a text box, in a FieldItem and forwards
 * text, selection, cursor moves, layout and painting to it. The constructor picks the input class
 * and key map from the caps bits and then seeds the initial text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class OptionItem extends FieldItem implements IndexPredicate {


	private TextInputBase delegate;




	public OptionItem(int icqIndex, int caps, int limit, String text, String label, String summary, int mode) {


		this(icqIndex, caps, limit, text, label, summary, mode, false);


	}






	public OptionItem(int index, int caps, int limit, String text, String label, String summary, int mode, boolean isTextBox) {


		super(index, label);


		Command tempCommand = new Command(Strings.get(index, Strings.OK_LABEL), 4, 0);


		tempCommand = new Command(Strings.get(index, Strings.BACK_LABEL), 3, 1);


		// Bit 0x40000 (262144) counts only for the icq index and selects the quaternary map with
		// the default mode. Bit 0x80000 (524288) selects the tertiary map with the caller's mode.
		// Otherwise the input gets no explicit key map.
		if ((caps & 0x40000) == 262144 && index == CommunityController.icqIndex) {


			if (!isTextBox) {


				delegate = new T9TextField(index, new KeyMap[] { KeyMap.quaternaryMap }, limit, caps,


						KeyConstants.defaultIndex);


			} else {


				delegate = new T9TextBox(index, new KeyMap[] { KeyMap.quaternaryMap }, limit, caps,


						KeyConstants.defaultIndex);


			}


		} else if ((caps & 0x80000) == 524288) {


			if (!isTextBox) {


				delegate = new T9TextField(index, new KeyMap[] { KeyMap.tertiaryMap }, limit, caps, mode);


			} else {


				delegate = new T9TextBox(index, new KeyMap[] { KeyMap.tertiaryMap }, limit, caps, mode);


			}


		} else {


			if (!isTextBox) {


				delegate = new T9TextField(index, limit, caps, mode);


			} else {


				delegate = new T9TextBox(index, limit, caps, mode);


			}


		}


		// This is the same insert call setText2 makes, so the starting text and later updates fill
		// the input the same way.
		delegate.insertText(text, true);


		delegate.setOwner(this);


	}






	public final void setText2(String text) {


		delegate.insertText(text, true);


	}






	public final String getText() {


		return delegate.getText();


	}






	public final boolean hasPendingAt(int index) {


		return delegate.hasPendingAt(index);


	}






	public final boolean isAvailable(int index) {


		return delegate.isAvailable(index);


	}






	public final void setSelected(boolean selected) {


		delegate.setSelected(selected);


		// The delegate is updated before the base class, so both hold the new selection state.
		super.setSelected(selected);


	}






	public final void moveCursor(int direction) {


		// The cursor is first moved by the negated current mode and then by the requested
		// direction, both through the delegate.
		delegate.moveCursor(-1 * delegate.getMode());


		delegate.moveCursor(direction);


	}






	public final boolean isEditable() {


		return delegate.isComplete();


	}






	public final void paintContent(Graphics graphics, int x, int y) {


		delegate.setPosition(x, y);


		delegate.paint(graphics);


	}






	public final int getContentHeight() {


		return delegate.getHeight2();


	}






	public final void reset() {


		delegate.refresh();


	}






	public final void onLayout(int width) {


		delegate.setWidth(width);


	}






	public final void notifyChanged() {


		// Only a present label is refreshed; without one there is nothing to redraw.
		if (hasLabel) {


			label.refresh();


		}


	}






	public final int getRowCount() {


		return delegate.mode;


	}


}
