/*
 * Pairs a soft-key label with an optional AsyncAction. The two shared constants carry no action,
 * and hasAction leaves the check to AsyncAction.dispatchAction.
 */
package unnamed;

public final class MenuOption {


	public static final MenuOption SELECT_OPTION = new MenuOption(Strings.get(Strings.SELECT_LABEL), null);


	public static final MenuOption BACK_OPTION = new MenuOption(Strings.get(Strings.BACK_OPTION_LABEL), null);


	private AsyncAction action;


	private String label;






	public MenuOption(String label, AsyncAction action) {


		this.label = label;


		this.action = action;


	}






	public final String getLabel() {


		return label;


	}






	public final boolean hasAction() {


		return AsyncAction.dispatchAction(action);


	}






	public final AsyncAction getAction() {


		return action;


	}


}
