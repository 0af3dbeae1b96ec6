/*
 * Choice entry whose checked query selects its own index in the owning ChoiceGroup and always
 * reports true.
 */
package unnamed;

public final class ActionItem extends ArrowedItem 
{	
	private ChoiceGroup owner;
	private int index;
	
	public ActionItem(ChoiceGroup owner, int index, String text) {
		super(null, text);
		
		this.owner = owner;
		this.index = index;
	}
	
	public final boolean isChecked() {
		owner.selectIndex(index);
		return true;
	}	
}
