package unnamed;

public final class MenuEntry {
    /**
     * Shared entries with no action. Their text is resolved once, at class load.
     */
    public static final MenuEntry DEFAULT_ITEM = new MenuEntry(Strings.get(Strings.DEFAULT_ITEM_TEXT), null);
    public static final MenuEntry ALTERNATE_ITEM = new MenuEntry(Strings.get(Strings.ALTERNATE_ITEM_TEXT), null);
    private Action screen;
    private String text;

    public MenuEntry(String menuText, Action screen) {
        this.text = menuText;
        this.screen = screen;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Availability is decided by Action.isAvailable. The action may be null.
     */
    public final boolean hasScreen() {
        return Action.isAvailable(this.screen);
    }

    public final Action getScreen() {
        return this.screen;
    }
}
