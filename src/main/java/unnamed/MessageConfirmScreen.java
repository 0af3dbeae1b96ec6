/*
 * Billing confirmation screen for one TextMessage2: it shows the message name and, when the
 * message has attachments, a choice list built from them. On OK the body decides the action: a
 * link body is opened as a platform request, other text goes to a billing screen command, and an
 * empty body ends billing or, for hidden messages, sends the chosen option as a billing message.
 * Labels and header switch to global strings and a reduced header while pre-login billing is
 * active.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageConfirmScreen extends BaseScreen implements Callback {

	private String[] optionLabels;

	private String[] optionValues;

	private String[] currentOption;

	private ChoiceGroup optionList;

	private SelectableText textBox;

	private TextMessage2 message;

	private boolean hasCallback = false;

	private boolean hasText = false;

	private boolean isLink = false;

	private boolean hasOptions = false;

	private String text = "";

	public MessageConfirmScreen(int communityIndex, TextMessage2 message) {
		super(communityIndex, null);

        String okLabel, cancelLabel, closeLabel;
        // While pre-login billing is active the global string table is used instead of this
        // community's.
        if (BillingManager.isPreLoginActive()) {
            okLabel = Strings.get(Strings.GLOBAL_OK);
            cancelLabel = Strings.get(Strings.GLOBAL_CANCEL);
            closeLabel = Strings.get(Strings.GLOBAL_CLOSE);
        } else {
            okLabel = Strings.get(communityIndex, Strings.OK);
            cancelLabel = Strings.get(communityIndex, Strings.CANCEL);
            closeLabel = Strings.get(communityIndex, Strings.CLOSE);
        }
		this.message = message;
		this.text = message.getBody();
		this.isLink = StringUtil.isLink(text);

		if (!message.getBody().equals("")) {
			this.hasText = true;
		}

		// Attachments take precedence over a link: OK/Cancel with a choice list; a link gets
		// OK/Close, sent as OK and CANCEL; otherwise only OK.
		if (message.getAttachments() != null && message.getAttachments().size() > 0) {
			MenuOption[] options = new MenuOption[2];

			this.hasOptions = true;

			options[0] = new MenuOption(okLabel, new ItemCommand("OK"));
			options[1] = new MenuOption(cancelLabel, new ItemCommand("CANCEL"));

			softKeys = new SoftKeys(options[0], options[1]);
		} else if (isLink) {
			MenuOption[] options = new MenuOption[2];

			options[0] = new MenuOption(okLabel, new ItemCommand("OK"));
			options[1] = new MenuOption(closeLabel, new ItemCommand("CANCEL"));

			softKeys = new SoftKeys(options[0], options[1]);
		} else {
			softKeys = new SoftKeys(new MenuOption(okLabel, new ItemCommand("OK")), null);
		}

		// Hidden messages take the billing-callback branch of onResult instead of the plain one.
		hasCallback = message.isHidden();

		String labelText;

		// The community billing title is used only outside pre-login when isGeneralBillingTitle is
		// configured false; it defaults to true.
		if (!BillingManager.isPreLoginActive() && !ConfigurationManager.getInstance().getCommunityBoolean(communityIndex, "isGeneralBillingTitle", true)) {
			labelText = Strings.get(communityIndex, Strings.COMMUNITY_BILLING_TITLE);
		} else {
            labelText = Strings.get(Strings.GENERAL_BILLING_TITLE);
        }

        Widget title;

		if (headerEnabled || BillingManager.isPreLoginActive()) {
            title = new HeaderItem(communityIndex);
        } else {
			title = null;
        }

		// During pre-login the title bar slot is null.
		headerBar.setChildren(
                new Widget[] {
                    title,
                    (!BillingManager.isPreLoginActive()) ? new TitleBar(communityIndex, labelText) : null
                });

		textBox = new SelectableText(communityIndex);
		textBox.setFont(StyleManager.captionFont);
		textBox.setMultiline(true);
		textBox.setText(message.getName());

		if (hasOptions) {
			this.optionLabels = new String[message.getAttachments().size()];
			this.optionValues = new String[message.getAttachments().size()];

			// each attachment is a {value, label} pair
			for (int i = 0; i < message.getAttachments().size(); i++) {
				// optionValues[i] is what gets sent; optionLabels[i] is what the list shows.
				this.currentOption = (String[])message.getAttachments().elementAt(i);
				optionValues[i] = currentOption[0];
				optionLabels[i] = currentOption[1];
			}

			optionList = new ChoiceGroup(communityIndex, 0, optionLabels, 0, "", false);

			bodyBar.setChildren(new Widget[] {textBox, optionList});
		} else {
			bodyBar.setChildren(new Widget[] {textBox});
		}

		bodyBar.setBackground(new PageBackground(communityIndex, 3));

		setBody(bodyBar);
		container.relayout();
	}

	public final void onResult(Object result) {
		if (result.equals("OK")) {
			// Hidden message: an empty non-link body sends key3 and the chosen value as a billing
			// message; a link is opened; other text passes body, message and chosen value to
			// screen command 24.
			if (hasCallback) {
                if (!hasText && !isLink) {
                    Vector keys = new Vector();
                    keys.addElement(message.getKey3());
                    keys.addElement(optionValues[optionList.getSelectedIndex()]);

                    BillingManager.getInstance(zOrder).sendBillingMessage(keys);
                } else {
					if (isLink) {
						AsyncAction.dispatchAction(new PlatformRequestTask(text));
					} else {
						Hashtable params = new Hashtable();
						params.put("text", message.getBody());
						params.put("message", message);
						params.put("selectedOption", optionValues[optionList.getSelectedIndex()]);
						BillingManager.sendScreenCommand(zOrder, 24, params);
					}
				}
            } else {
				// Plain message: a link is opened, other text runs screen command 2, and an empty
				// body ends billing.
				if (hasText) {
					if (isLink) {
						AsyncAction.dispatchAction(new PlatformRequestTask(text));
					} else {
                        BillingManager.sendScreenCommand(zOrder, 2, null);
					}
				} else {
					BillingManager.getInstance(zOrder).finishBilling(false);
				}
			}
		} else if (result.equals("CANCEL")) {
            BillingManager.getInstance(zOrder).finishBilling(false);
        }
	}

	/**
	 * Reuses the home screen's header outside pre-login and has none during it.
	 */
	public final ItemStrip createHeader() {
		if (!BillingManager.isPreLoginActive()) {
            return CommunityController.getInstance().getHomeScreen().createHeader();
        } else {
			return null;
        }
	}

	public final void onEnter(Screen prevScreen, boolean directionForward, int slideType) {
		AlertManager.getInstance().refreshSlot(this.zOrder);
	}
}
