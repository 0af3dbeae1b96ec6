/*
 * Supplies a slot carousel for the contact list: two logo images per slot, loaded once when the
 * class loads, and a switch of the active slot when another item is chosen. setListener sets the
 * carousel strip as the list's parent strip when the setting allows. setItems refocuses or
 * reselects that list while its content is on screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class OverlayCarousel implements ItemSource2
{

	// ISP Image Selection
	private static Image[] images = new Image[AppController2.slotCount << 1];

	/**
	 * Entry 2k holds slot k's first logo and entry 2k+1 its second; if either load throws, both
	 * entries for that slot stay null.
	 */
	static
	{
		// ISP Logo loading
		for (int i = 0; i < AppController2.slotCount << 1; i += 2)
		{
			try
			{
				images[i] = UiStyle.loadImageAt(i / 2, "ISP_logo_01.png");
				images[i + 1] = UiStyle.loadImageAt(i / 2, "ISP_logo_02.png");
			}
			catch (Exception e)
			{
				images[i] = null;
				images[i + 1] = null;
			}
		}
	}

	private ImageStrip contactList;
	private ImageStrip carouselList;

	public void setListener(ImageStrip cl)
	{
		contactList = cl;

		if (ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel", true))
		{
			if (carouselList == null)
			{
				carouselList = new ImageStrip(new NavigationMenu(this));
			}

			cl.setParentStrip(carouselList);
		}

		cl.selectIndex(AppController2.getInstance().getActiveSlot());
	}

	public int getCount()
	{
		return AppController2.slotCount;
	}

	/**
	 * Switches to the given slot and slides the carousel towards it.
	 * 
	 * @param slot
	 * @return false if the slot is already the active one
	 */
	public boolean isItemEnabled(int slot)
	{
		// The sign of the difference picks the slide direction: moving from slot 1 to slot 3 gives
		// 2, so slide(1); moving from 3 to 1 gives -2, so slide(2).
		int i = slot - AppController2.getInstance().getActiveSlot();

		if (i == 0)
			return false;

		AppController2.getInstance().setActiveSlot(slot);

		AppController2.getInstance().slide(i > 0 ? 1 : 2);

		return true;
	}

	public void setItems(Object ob)
	{
		UserInterface sc = MainCanvas.getInstance().getCurrentScreen();

		// Only react while the contact list's content is the one on screen
		if (sc != null && contactList.getRoot().equals(sc.rootGroup))
		{
			if (ob == "ON")
			{
				if (contactList.hasModel())
				{
					sc.setFocusItem((SelectableItem) contactList.getSelectedItem());
				}
			}
			else
			{
				contactList.selectIndex(AppController2.getInstance().getActiveSlot());
			}

			sc.rootGroup.invalidate();

			MainCanvas.getInstance().repaintCurrentDisplay();
		}
	}

	public void refresh()
	{

	}

	public void reset()
	{

	}

	public boolean isEmpty()
	{
		return (!AppController2.getInstance().isTransitioning());
	}

	public int size2()
	{
		return 24;
	}

	public Image getImage(int slot, boolean large)
	{
		// The index is twice the slot, plus 1 for large: slot 2 large reads entry 5, its second
		// logo.
		return images[(slot << 1) + (large ? 1 : 0)];
	}

	public int getSelectedIndex()
	{
		return 31;
	}

	public int getColumns()
	{
		return 27;
	}

	public String getLabel(int id)
	{
		return null;
	}

}
