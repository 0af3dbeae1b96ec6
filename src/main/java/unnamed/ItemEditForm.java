/*
 * Shows the account's names in one choice list and hands the chosen name back. OK returns to the
 * parent and writes the name into its input field. EDIT opens a screen built by ScreenTask with
 * the selected index and text. BACK just returns. The soft keys in place before construction are
 * put back on OK, and returning from an EntryFormScreen rebuilds the list with the same selection.
 */
package unnamed;

import java.util.Hashtable;

public final class ItemEditForm extends BaseScreen implements Callback {


	private BaseScreen parent;


	private String[] options;


	private ChoiceGroup editor;


	private SoftKeys previousCommandSet;






	public ItemEditForm(int id, BaseScreen screen) {


		super(id, null);


		this.parent = screen;


		// Kept so the OK branch of onResult can put these soft keys back before returning to the
		// parent.
		this.previousCommandSet = this.softKeys;


		this.softKeys = new SoftKeys(new MenuOption(Strings.get(id, Strings.MENU_LABEL), new ContactMenuTask(10, id)),


				new MenuOption(Strings.get(id, Strings.OK_LABEL), new ItemCommand("OK")));


		this.headerBar.setChildren(new Widget[] { this.headerEnabled ? new HeaderItem(id) : null,


				new TitleBar(id, Strings.get(id, Strings.TITLE)) });


		CommunityController.getActive();


		this.options = CommunityController.getAccount(id).getNames();


		this.editor = new ChoiceGroup(id, 0, this.options, 0, "", false);


		this.bodyBar.setChildren(new Widget[] { this.editor });


		this.bodyBar.setBackground(new PageBackground(id, 3));


		setRoot(this.bodyBar);


		FolderItem.refresh();


	}






	public final void onEnter(Screen screen, boolean isBack, int status) {


		if (((screen instanceof EntryFormScreen)) && (isBack)) {


			// A new ChoiceGroup is built from the same options and seeded with the old selected
			// index, so coming back from the entry form keeps the user's choice.
			this.editor = new ChoiceGroup(this.zOrder, 0, this.options, this.editor.getSelectedIndex(), "", false);


			this.bodyBar.setChildren(new Widget[] { null, this.editor });


			setRoot(this.bodyBar);


			FolderItem.refresh();


		}


	}






	public final void onResult(Object result) {


		String option = this.options[this.editor.getSelectedIndex()];


		if (result.equals("EDIT")) {


			Hashtable data = new Hashtable();


			// The placeholder shown for an empty entry becomes an empty string, so the next screen
			// gets no text rather than the label.
			if (option.equals(Strings.get(Strings.EMPTY_VALUE))) {


				option = "";


			}


			data.put("index", new Integer(this.editor.getSelectedIndex()));


			data.put("text", option);


			CommunityController.getActive();


			new ScreenTask();


			CommunityController.showScreen(


					(BaseScreen) ScreenTask.createScreen(this.zOrder, 14, data));


			CommunityController.getActive().refresh();


			return;


		}


		if (result.equals("OK")) {


			if (option.equals(Strings.get(Strings.EMPTY_VALUE))) {


				option = "";


			}


			this.softKeys = this.previousCommandSet;


			CommunityController.getActive();


			CommunityController.showScreen(this.parent);


			CommunityController.getActive().refresh();


			// Only these three parent types receive the text; with any other parent the choice is
			// dropped.
			if ((this.parent instanceof ConversationScreen)) {


				((ConversationScreen) this.parent).setInputText(option);


			} else if ((this.parent instanceof ChatScreen)) {


				((ChatScreen) this.parent).setInputText(option);


			} else if ((this.parent instanceof MessageSendScreen)) {


				((MessageSendScreen) this.parent).setText(option);


			}


			AlertManager.getInstance().clearSlot(this.zOrder, false);


			return;


		}


		if (result.equals("BACK")) {


			CommunityController.getActive();


			CommunityController.showScreen(this.parent);


			CommunityController.getActive().refresh();


			AlertManager.getInstance().clearSlot(this.zOrder, false);


		}


	}


}
