/*
 * Shows a message that needs a response: its content goes in a wrapped text view, and if the
 * message carries options, their labels go in a choice list under it. The constructor picks
 * softkey labels and header parts by whether billing is active. It also records four flags that
 * onCommand combines to decide what "OK" does: open the subject with FileOpenAction, send command
 * 24 or 2 through BillingManager, submit the sender and the chosen option value, or end billing.
 * "CANCEL" always ends billing, and onEnter marks the app ready and releases this community's
 * alert.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ConfirmMessageScreen extends BaseListScreen implements Callback
{
    /**
     * Set once in the constructor; onCommand branches on these flags rather than examining the
     * message again.
     */
    private boolean requiresConfirm = false, hasText = false, hasCancelOption = false, hasOptions = false;
    private ChoiceItem optionList;
    private String text = "";
    private WrappedTextView body;
    private ChatMessage message;
    /**
     * options holds the labels shown and optionValues the values sent back, with the same index in
     * both; selectedOption is only scratch for the copy loop.
     */
    private String[] options, optionValues, selectedOption;

    public ConfirmMessageScreen(int communityId, ChatMessage message) {
        super(communityId, null);
        // Com o billing ativo, os rótulos dos botões são os gerais e não os da comunidade.
        String confirmLabel, cancelLabel, declineLabel;
        if (BillingManager.isBillingActive()) {
            confirmLabel = Strings.get(Strings.OK_BUTTON);
            cancelLabel = Strings.get(Strings.CANCEL_BUTTON);
            declineLabel = Strings.get(Strings.DECLINE_BUTTON);
        } else {
            confirmLabel = Strings.get(communityId, Strings.OK_LABEL);
            cancelLabel = Strings.get(communityId, Strings.CANCEL_LABEL);
            declineLabel = Strings.get(communityId, Strings.DECLINE_LABEL);
        }
        this.message = message;
        // The text acted on (a link, or a text to send) is the message's body, its subject; the
        // text shown is its content.
        this.text = this.message.getSubject();
        // A cancel-type subject does two things: it adds a decline softkey, and it makes OK open
        // the subject text instead of sending it.
        this.hasCancelOption = TextUtil.isCancelText(this.text);
        if (!this.message.getSubject().equals("")) this.hasText = true;
        // Options give an OK/Cancel pair, a cancel-type subject gives OK/Decline, and otherwise
        // only OK appears with no right softkey. Both right keys issue "CANCEL".
        if ( message.getOptions()!=null && message.getOptions().size() > 0 ) {
            this.hasOptions = true;
            this.panel = new SoftkeyBar(new MenuEntry(confirmLabel, new CommandTask("OK")), new MenuEntry(cancelLabel, new CommandTask("CANCEL")));
        } else if ( this.hasCancelOption ) {
            this.panel = new SoftkeyBar(new MenuEntry(confirmLabel, new CommandTask("OK")), new MenuEntry(declineLabel, new CommandTask("CANCEL")));
        } else {
            this.panel = new SoftkeyBar(new MenuEntry(confirmLabel, new CommandTask("OK")), null);
        }
        this.requiresConfirm = message.isConfirmRequired();

        // The community's billing title is used only when billing is inactive and the community
        // sets isGeneralBillingTitle to false. With the default of true, the general title is
        // used.
        final String title = !BillingManager.isBillingActive()
                             && !ConfigManager.getInstance().getCommunityBoolean(communityId, "isGeneralBillingTitle", true) ?
                               Strings.get(communityId, Strings.TITLE_BILLING) :
                               Strings.get(Strings.TITLE_GENERAL);

        // Null slots leave parts out: the header item appears when showHeader is set or billing is
        // active, and the title bar appears only while billing is inactive.
        header.setChildren(new Widget[] {((showHeader || BillingManager.isBillingActive()) ? new HeaderItem(communityId) : null),
                            (BillingManager.isBillingActive() ? null : new TitleBar2(communityId, title))});
        this.body = new WrappedTextView(communityId);
        this.body.setFont(UiStyle.menuSmallFont);
        this.body.validate();
        this.body.setText(message.getContent());
        // Se existirem opções, solicitar seleção antes de prosseguir
        if (this.hasOptions) {
            this.options = new String[message.getOptions().size()];
            this.optionValues = new String[message.getOptions().size()];
            // Each option element is a String[] pair of value then label; for example, {"y",
            // "Yes"} shows "Yes" and sends "y" on confirm.
            for (int index = 0; index < message.getOptions().size(); index++) {
                selectedOption = (String[]) message.getOptions().elementAt(index);
                optionValues[index] = selectedOption[0];
                options[index] = selectedOption[1];
            }
            // The list starts with its first option selected.
            optionList = new ChoiceItem(communityId, options, 0, "", false);
            this.mainContainer.setChildren(new Widget[] {this.body, optionList});
        } else {
            this.mainContainer.setChildren(new Widget[] {this.body});
        }

        this.mainContainer.getPrevious(new ScreenBackdrop(communityId, 3));
        this.setContent(this.mainContainer);
        this.layout.layout();
    }

    public final void onCommand(Object command) {
        // These strings match the ones given to the CommandTask entries built in the constructor.
        if (command.equals("OK")) {
            if (this.requiresConfirm) {
                // When confirmation is required, a cancel-type subject is opened, any other
                // non-empty subject is sent as command 24 along with the message and the chosen
                // option value, and an empty subject falls through to submitting the sender.
                if (this.hasText || this.hasCancelOption) {
                    if (this.hasCancelOption) {
                        final FileOpenAction action = new FileOpenAction(this.text);
                        UiAction.runAction(action);
                    } else {
                        final Hashtable params = new Hashtable();
                        params.put("text", message.getSubject());
                        params.put("message", message);
                        params.put("selectedOption", this.optionValues[this.optionList.getSelectedIndex()]);
                        BillingManager.sendCommand(communityId, 24, params, 1);
                    }
                } else {
                    // sem texto: envia o remetente e o valor da opção selecionada
                    final Vector confirmComms = new Vector();
                    confirmComms.addElement(this.message.getSender());
                    confirmComms.addElement(this.optionValues[this.optionList.getSelectedIndex()]);
                    BillingManager.getInstance(this.communityId).submitMessages(confirmComms);
                }
            } else {
                // confirmação não exigida
                if (this.hasText) {
                    if (this.hasCancelOption) {
                        final FileOpenAction action = new FileOpenAction(this.text);
                        UiAction.runAction(action);
                    } else {
                        // Without required confirmation, a plain subject sends command 2 with no
                        // parameters.
                        BillingManager.sendCommand(communityId, 2, null, 1);
                    }
                } else {
                    // With no subject and no confirmation required, OK ends billing exactly as
                    // CANCEL does.
                    final BillingManager billing = BillingManager.getInstance(this.communityId);
                    billing.endBilling(false);
                }
            }
        } else if (command.equals("CANCEL")) {
            final BillingManager billing = BillingManager.getInstance(this.communityId);
            billing.endBilling(false);
        }
    }

    /**
     * While billing is active this returns null instead of the online filter's parent strip.
     */
    public final ImageStrip getFooter() {
        return !BillingManager.isBillingActive() ? AppController2.getInstance().
                getOnlineFilter().getParentStrip() : null;
    }

    /**
     * Ignores all three arguments.
     */
    public final void onEnter(final UserInterface screen, final boolean ok, final int reason) {
        AppController2.getInstance().setReady(true);
        AlertManager.getInstance().release(this.communityId);
    }
}
