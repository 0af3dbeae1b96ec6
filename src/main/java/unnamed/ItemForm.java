/*
 * A Form that keeps one extra Item reference; setItem() only stores it and does not append it.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

public class ItemForm extends Form {

    private Item item;


    public ItemForm(String s) {
        super(s);
    }


	public Item getItem() {
		return item;
	}


	public void setItem(Item item) {
		this.item = item;
	}
	
	
}
