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

        timeoutErrorLabel.setFont( ImageLoader.valueFont );
        timeoutErrorLabel.markLaidOut();
        final String variable = Strings.get(Strings.TITLE_SETTINGS);

        timeoutErrorLabel.setText( Strings.get(-1, Strings.MESSAGE_TOGGLE, variable));

        container.refreshLayout( timeoutErrorLabel.getFontHeight() );
        container.setVisible(true);
        container.setChildren(new Widget[]{ timeoutErrorLabel });
        container.setBackground( new ScreenBackdrop(screenId, 3) );
        container.setSelectedIndex(0);

        // Created unchecked, then checked, so the box starts out checked.
        toggle = new CheckItem(screenId, false, Strings.get(Strings.LABEL_TOGGLE) );
        content.setChildren(new Widget[] { toggle });
        content.setBackground( new ScreenBackdrop(screenId, 3) );

        toggle.setChecked( true );

        setLayout(container);

        screenManager.layout();

    }// end constructor

    public final void onCommand(final Object command)
    {
        if( command.equals("OK") )
        {
            UiAction.runAction( new ActionTask(-1, 63) );
            // The value is inverted: a checked box turns auto sign-in off.
            AppController2.getInstance().setAutoSignIn( !toggle.isChecked() );
            AppController2.getInstance().proceed();
        }
    }

    public final boolean handleKey(final int key)
    {
        boolean handled = false;

        // These two key codes toggle the box instead of reaching the superclass. They always count
        // as handled.
        if( key == -5 || key == 10 )
        {
            toggle.updateChecked( !toggle.isChecked() );
            handled = true;
        }
        else
        {
            handled = super.handleKey( key );
        }
        return handled;
    }

}// end ToggleScreen
