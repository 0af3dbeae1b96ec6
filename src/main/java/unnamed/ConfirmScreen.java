/*
 * Builds a confirmation screen from a ChatMessage and acts on its OK and CANCEL softkeys. The
 * subject decides whether the message has text and whether it is a URL. The participants list, if
 * present, becomes a choice list of labels with parallel values, and the flagged state decides
 * whether OK confirms a choice. Labels use the general strings while billing is active and
 * community-specific strings otherwise. onCommand turns OK into sending contacts, opening the URL,
 * sending a request or finishing billing. onEnter marks the application ready and clears this
 * screen's alert.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ConfirmScreen extends BaseListScreen implements CommandListener2 {

    /**
     * Labels shown in the choice list, index-aligned with optionValues, which holds what is sent
     * for the same index.
     */
    private String[] optionLabels;
    private String[] optionValues;
    /**
     * Holds the participant pair read most recently by the constructor's loop.
     */
    private String[] currentOption;
    private ChoiceItem optionList;
    private WrappedTextView messageBox;

    private ChatMessage message;

    private boolean requiresConfirm = false;
    private boolean hasText = false;
    private boolean hasUrl = false;
    private boolean hasOptions = false;
    private String text = "";

    public ConfirmScreen(int i, ChatMessage message) {
        super(i, null);
        
        String okText, cancelText, cancelUrlText;
        if (BillingManager.isBillingActive()) {
            okText = Strings.get(Strings.OK);
            cancelText = Strings.get(Strings.CANCEL);
            cancelUrlText = Strings.get(Strings.CANCEL_URL);
        } else {
            okText = Strings.getForCommunity(i, Strings.OK_FOR_COMMUNITY);
            cancelText = Strings.getForCommunity(i, Strings.CANCEL_FOR_COMMUNITY);
            cancelUrlText = Strings.getForCommunity(i, Strings.CANCEL_URL_FOR_COMMUNITY);
        }
        
        this.message = message;
        text = message.getSubject();
        hasUrl = StringUtil.isUrl(text);
        if (!message.getSubject().equals("")) {
            hasText = true;
        }

        // Options
        if ((message.getParticipants() != null) && (message.getParticipants().size() > 0)) {
            hasOptions = true;
            super.panel = new SoftkeyBar(new Action(okText, new ActionCommand("OK")), new Action(cancelText, new ActionCommand("CANCEL")));
        } else  if (hasUrl) {
            super.panel = new SoftkeyBar(new Action(okText, new ActionCommand("OK")), new Action(cancelUrlText, new ActionCommand("CANCEL")));
        } else {
            super.panel = new SoftkeyBar(new Action(okText, new ActionCommand("OK")), null);
        }

        // Checking if confirmation is required
        requiresConfirm = message.isFlagged();

        // UI
		String title;
	    if (BillingManager.isBillingActive() || ConfigManager.getInstance().getCommunityBoolean(i, "isGeneralBillingTitle", true)) {
	    	title = Strings.get(Strings.TITLE);
	    } else {
	        title = Strings.getForCommunity(i, Strings.TITLE_FOR_COMMUNITY);
	    }
        // The header bar appears when displayHeaderBar is set or billing is active. The title bar
        // is built only when billing is inactive, so in practice the title chosen above depends on
        // the isGeneralBillingTitle setting, which defaults to true.
        super.headerLeft.setChildren(new Widget[] {
                displayHeaderBar || BillingManager.isBillingActive() ? new HeaderItem(i) : null,
                !BillingManager.isBillingActive() ?
                        new TitleBar2(i, title)
                        : null
        });
        messageBox = new WrappedTextView(i);
        messageBox.setFont(UiStyle.menuSmallFont);
        messageBox.rebuild();
        messageBox.setText(message.getBody());
        
        if (hasOptions) {
            // Each participant element is cast to a String array, with the value at index 0 and
            // the label at index 1. For example, a pair {"v1", "First"} shows "First" and sends
            // "v1" when chosen. The list starts with index 0 selected.
            optionLabels = new String[message.getParticipants().size()];
            optionValues = new String[message.getParticipants().size()];
            for (int i1 = 0; i1 < message.getParticipants().size(); i1++) {
                currentOption = (String[]) message.getParticipants().elementAt(i1);
                optionValues[i1] = currentOption[0];
                optionLabels[i1] = currentOption[1];
            }
            optionList = new ChoiceItem(i, optionLabels, 0, "", false);
            super.headerRight.setChildren(new Widget[] {
                    messageBox,
                    optionList
            });
        } else {
            super.headerRight.setChildren(new Widget[]{messageBox});
        }
        super.headerRight.setBackdrop(new ScreenBackdrop(i, 3));

        setFocusedItem(super.headerRight);
        rootGroup.layout();        
    }

    public final void onCommand(Object command) {
        if (command.equals("OK")) {
            // OK on a flagged message has three paths. With neither text nor URL, the message text
            // and the selected value go out as a two-element Vector. With a URL, the URL is
            // opened. Plain text sends request type 24 with the subject, the message and the
            // selected value.
            if (requiresConfirm) {
                if (!hasText && !hasUrl) {
                    Vector selectedOption = new Vector();

                    selectedOption.addElement(message.getText());
                    selectedOption.addElement(optionValues[optionList.getSelectedIndex()]);

                    BillingManager.getInstance(screenId).sendContacts(selectedOption);
                }
                else if (hasUrl) {
                    UiAction.runAction(new FileOpenAction(text));
                }
                else {
                    Hashtable data = new Hashtable();

                    data.put("text", message.getSubject());
                    data.put("message", message);
                    data.put("selectedOption", optionValues[optionList.getSelectedIndex()]);

                    BillingManager.sendRequest(
                            screenId, 24, data, 1);
                }
            } else if (hasText) {
                if (hasUrl) {
                    UiAction.runAction(new FileOpenAction(text));
                } else {
                    BillingManager.sendRequest(
                            screenId, 2, null, 1);
                }
            } else {
                BillingManager.getInstance(screenId).finishBilling(false);
            }
        } else if (command.equals("CANCEL")) {
            BillingManager.getInstance(screenId).finishBilling(false);
        }
    }

    /**
     * The carousel's parent strip acts as the footer only while billing is inactive.
     */
    public final ImageStrip getFooter() {
        if (!BillingManager.isBillingActive()) {
            return AppController.getInstance().getCarousel().getParentStrip();
        } else {
            return null;
        }
    }

    public final void onEnter(UserInterface previous,
            boolean goingBack, int newFocus) {
        AppController.getInstance().setReady(true);
        AlertManager.getInstance().clearAlert(screenId);        
    }
}
