/*
 * Pairs a menu label with a UiAction. getText and getLabel return the same string, and every
 * action getter returns the same action. hasScreen, execute and perform all run that action
 * through UiAction.runAction.
 */
package unnamed;

public final class MenuEntry {
    /**
     * Both shared entries are built when the class loads, from global strings with no action, so
     * running them passes null to runAction.
     */
    public static final MenuEntry DEFAULT_ITEM = new MenuEntry(Strings.get(Strings.DEFAULT_ITEM_TEXT), null);
    public static final MenuEntry ALTERNATE_ITEM = new MenuEntry(Strings.get(Strings.ALTERNATE_ITEM_TEXT), null);
    private UiAction screen;
    private String text;

    public MenuEntry(String menuText, UiAction screen) {
        this.text = menuText;
        this.screen = screen;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Runs the action through UiAction.runAction; false when the action is null.
     */
    public final boolean hasScreen() {
        return UiAction.runAction(this.screen);
    }

    public final UiAction getScreen() {
        return this.screen;
    }

    public final String getLabel() {
        return this.text;
    }

    /**
     * Runs the entry's action, as hasScreen does.
     */
    public final boolean execute() {
        return hasScreen();
    }

    public final boolean perform() {
        return hasScreen();
    }

    public final UiAction getCommand() {
        return this.screen;
    }

    public final UiAction getAction() {
        return this.screen;
    }

    public final UiAction getListener() {
        return this.screen;
    }
}
