/*
 * Shows a message screen with a check box in the footer and a retry softkey that issues "OK". The
 * check box starts checked, and keys -5 and 10 flip it. On OK the screen runs action 63, stores
 * retry as enabled only when the box is unchecked, then saves settings.
 */
package unnamed;

public final class ToggleScreen extends BaseListScreen implements Callback
{

    private CheckItem toggle;

    public ToggleScreen(final int screenId)
    {
        super(screenId, new SoftkeyBar( new MenuEntry(Strings.get( Strings.BUTTON_RETRY ), new CommandTask("OK")), null ));

        header.setChildren(new Widget[] {
            new HeaderItem(screenId),
            new TitleBar2(screenId, Strings.get(0))
        });

        final WrappedTextView timeoutErrorLabel = new WrappedTextView(screenId);

        timeoutErrorLabel.setFont( UiStyle.mediumFont );
        timeoutErrorLabel.validate();
        final String variable = Strings.get(Strings.TITLE_SETTINGS);

        // The message is the MESSAGE_TOGGLE string looked up with screen id -1 and the settings
        // title as its argument.
        timeoutErrorLabel.setText( Strings.get(-1, Strings.MESSAGE_TOGGLE, variable));

        container.refreshLayout( timeoutErrorLabel.getLineHeight() );
        container.setVisible(true);
        container.setChildren(new Widget[]{ timeoutErrorLabel });
        container.setBackground( new ScreenBackdrop(screenId, 3) );
        container.setSelectedIndex(0);

        toggle = new CheckItem(screenId, false, Strings.get(Strings.LABEL_TOGGLE) );
        footerBar.setChildren(new Widget[] { toggle });
        footerBar.setBackground( new ScreenBackdrop(screenId, 3) );

        // The item is created unchecked and then checked, so the screen opens with the box
        // checked.
        toggle.setChecked( true );

        setLayout(container);

        screenManager.layout();

    }// end constructor

    public final void onCommand(final Object command)
    {
        if( command.equals("OK") )
        {
            UiAction.runAction( new ActionTask(-1, 63) );
            // The stored value is the inverse of the check, so a checked box turns retry off.
            AppController2.getInstance().setRetryEnabled( !toggle.isChecked() );
            AppController2.getInstance().saveSettings();
        }
    }

    public final boolean canSelect(final int key)
    {
        boolean handled = false;

        // Keys -5 and 10 flip the check and count as handled. All other keys go to the base class.
        if( key == -5 || key == 10 )
        {
            toggle.setChecked( !toggle.isChecked() );
            handled = true;
        }
        else
        {
            handled = super.canSelect( key );
        }
        return handled;
    }

}// end ToggleScreen
