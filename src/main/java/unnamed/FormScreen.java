/*
 * Builds a screen with a title bar above a single T9 text field, stacked against the bottom of the
 * screen just above the soft key bar; setText, getText and setEditing pass straight through to
 * that field.
 */
package unnamed;

public final class FormScreen extends AbstractMenuLayer
{
  private T9TextField inputField;
  private TitleBar2 label;
  private int headerHeight;
  private int bodyHeight;
  private static int width = UiStyle.screenWidth;

  public FormScreen(int tone, String title, SoftkeyBar leftKey)
  {
    super(tone, leftKey);
    label = new TitleBar2(title);
    label.setPadding(UiStyle.popupMarginH, UiStyle.popupHeaderMarginV, UiStyle.popupMarginH, UiStyle.popupHeaderMarginV);
    label.setFont(UiStyle.mediumFont);
    label.setTextColor(16777215);
    label.setFallbackColor(UiStyle.getColor(tone, 2));
    inputField = new T9TextField(title, tone, 64, 0, 0);
    int currentY = 0 + inputField.getHeight2();

    ScrollList bagStack = new ScrollList(new ScreenBackdrop(tone, 4));

    // Example: screen height 320, bar 40, label 20 and field 30 give a header of 50 and a body of
    // 230, so the label sits at y 230 and the list spans 250 to 280, ending at the bar's top.
    headerHeight = (label.getHeight2() + currentY);
    bodyHeight = (UiStyle.screenHeight - SoftkeyBar.barHeight - headerHeight);
    label.setWidth(width);

    label.setPosition(0, bodyHeight);

    bagStack.setBounds(0, bodyHeight + label.getHeight2(), width, 
      currentY);
    bagStack.setChildren(new Widget[] { inputField });

    rootGroup = new Widget();
    rootGroup.setChildren(new Widget[] { label, bagStack });
    setContent(bagStack);
    rootGroup.layout();
  }

  public final boolean isFocusable()
  {
    return true;
  }

  public final int getType()
  {
    return 0;
  }

  public final void setText(String text)
  {
    inputField.commitText(text, true);
  }

  public final String getText()
  {
    return inputField.getText();
  }

  public final void setEditing(boolean editing)
  {
    inputField.setOptionsVisible(editing);
  }

  public final void refresh()
  {
  }
}
