/*
 * Builds a settings screen with a wrapped hint text in the right header panel and a hidden check
 * box in the footer, with the hint panel active. Select keys flip the check box, and the OK
 * command runs a ChatAction, stores the inverse of the box in the AppRuntime singleton and saves
 * it.
 */
package unnamed;

public final class ToggleSettingsScreen extends MainScreen implements CommandListener2 {
  
  private CheckItem toggle;
  
  public ToggleSettingsScreen(int screenId) {    
    // The command's action carries the value "OK", which onOk matches; the second Metrics argument
    // is null.
    super(screenId, new Metrics(new Command2(Strings.get(Strings.SETTINGS_BUTTON), new ActionCommand("OK")), null));
    
    headerLeft.setChildren(new BaseWidget [] {      
      new HeaderItem(screenId),
      new TitleBar2(screenId, Strings.get(0))
      
    } );
    
    WrappedTextView stfInfo = new WrappedTextView(screenId);
    stfInfo.setFont(ScreenSize.mediumFont);
    stfInfo.layout();
    String toggleHintStr = Strings.get(Strings.SETTINGS_HINT);
    stfInfo.setText(Strings.get(-1, Strings.SETTINGS_LABEL, toggleHintStr));
    headerRight.selectIndex(stfInfo.getLineHeight());
    headerRight.setFocused(true);
    headerRight.setChildren(new BaseWidget [] {      
      stfInfo
    } );
    headerRight.setListener(new ListStyle(screenId, 3));
    headerRight.setSelection(0);
    String checkTitle = Strings.get(Strings.TOGGLE_LABEL);
    toggle =  new CheckItem(screenId, false, checkTitle);
    footerBar.setChildren(new BaseWidget [] {      
       toggle,
    } );
    footerBar.setListener(new ListStyle(screenId, 3));
    
    // Though hidden, the box is still flipped by canSelect and read by onOk.
    toggle.setHidden(true);
    this.setActivePanel(headerRight);
    activePanel.refresh();
  }
  
  //
  // ActionCommand.
  //
  
  public final void onOk(Object val) {
    // Any other value is ignored.
    if (val.equals("OK")) {
      Action.run(new ChatAction(-1, 63));
      // Stores the opposite of the box, so a checked box saves false.
      AppRuntime.getInstance().setChecked(!toggle.isChecked());
      AppRuntime.getInstance().save();
    }
  }
  
  //
  // Screen.
  //
  
  public final boolean canSelect(int key) {
    // the select keys flip the check box
    if (key == -5 || key == 10) {
      toggle.setChecked(!toggle.isChecked());
      // Keys -5 and 10 are consumed here and never reach the base class; all other keys go to
      // super.canSelect.
      return true;
    }
    return (super.canSelect(key));
  }    
  
  
}
