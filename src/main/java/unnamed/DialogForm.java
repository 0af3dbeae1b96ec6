/*
 * A T9 text entry that is shown only while it is in use. The visible flag decides whether it
 * paints and whether getHeight2 reports any height, and each open or close re-runs layout from the
 * root so neighbours take up the space. Keys, committed letters, deletes and the OK command all
 * report to the CallLogScreen callback through onVisibilityChanged(true), and the field closes
 * itself once its text is empty.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DialogForm extends T9TextField implements AccessChecker
{
  private boolean visible;
  private CallLogScreen callback;
  /**
   * Set by closeDialog on empty text while KeyMap.UPPER is non-null; the next openDialog on empty
   * text clears it and returns without showing the field.
   */
  private boolean suppressHide = false;

  public DialogForm(int initialWidth, int initialHeight, CallLogScreen listHost)
  {
    super("", initialWidth, initialHeight, 0x20000, 0);

    callback = listHost;

    setFocused(false);
    setPadding(4, 4, 4, 4);
  }

  public final boolean isOpen()
  {
    return visible;
  }

  public final void commandAction(Command action, Displayable sender)
  {
    System.out.println(" command == cOK " + action + " " + okCommand);

    boolean wasOkCommand = false;

    // Checked before delegating, so the callback still fires for OK after super.commandAction has
    // acted on it.
    if (action == okCommand) {
      wasOkCommand = true;
    }

    super.commandAction(action, sender);

    if (wasOkCommand) {
      callback.onVisibilityChanged(true);
    }

    if (isEmpty()) {
      closeDialog();
    }
  }

  private void openDialog()
  {
    // Consumes the one-shot flag: the field stays hidden this time, and the next open call shows
    // it.
    if (suppressHide == true && isEmpty()) {
      suppressHide = false;

      return;
    }

    if (!visible) {
      visible = true;

      getRoot().layout();
    }
  }

  public final void closeDialog()
  {
    if (KeyMap.UPPER != null && isEmpty()) {
      suppressHide = true;
    }

    if (visible) {
      clearState();

      visible = false;

      getRoot().layout();
    }
  }

  public final boolean deleteChar()
  {
    boolean result = super.deleteChar();

    if (result) {
      callback.onVisibilityChanged(true);
    }

    if (isEmpty()) {
      closeDialog();
    }

    return result;
  }

  public final boolean canSelect(int keyCode)
  {
    return handleKey(keyCode, false);
  }

  public final boolean canShow(int keyCode)
  {
    return handleKey(keyCode, true);
  }

  private boolean handleKey(int keyCode, boolean checkShow)
  {
    // Keys -3 and -4 are never claimed here; they return false without opening the field or
    // notifying the callback.
    if (keyCode == -3) {
      return false;

    } else if (keyCode == -4) {
      return false;
    } else {
      boolean relevant = false;

      if (checkShow) {
        relevant = super.canShow(keyCode);
      } else {
        relevant = super.canSelect(keyCode);
      }

      if (relevant) {
        // Key -8 is claimed when the parent accepts it, but it neither opens the field nor
        // notifies the callback.
        if (keyCode == -8) {
          return true;
        }

        if (!visible) {
          openDialog();
        }

        callback.onVisibilityChanged(true);

        return true;
      }
    }

    return false;
  }

  public final int getHeight2()
  {
    // Reporting 0 while closed makes the layout give the field no room.
    if (visible) {
      return super.getHeight2();
    }

    return 0;
  }

  public final void paint(Graphics canvas)
  {
    if (visible) {
      hidden = true;
      super.paint(canvas);
    }
  }

  public final void commitText(String letter, boolean selectMode)
  {
    // An empty letter closes the field and clears its state, and the open just below shows it
    // again, unless that close has just set suppressHide on empty text, in which case it stays
    // hidden.
    if ("".equals(letter)) {
      closeDialog();
    }

    if (!visible) {
      openDialog();
    }

    super.commitText(letter, selectMode);

    callback.onVisibilityChanged(true);
  }
}
