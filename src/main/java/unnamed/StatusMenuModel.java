/*
 * Menu section listing the status entries for one community. The constructor fills statusCodes
 * with Integer codes (1, community-specific codes, 5, 12 when supportedOwnStatusTextChange is on,
 * then 13), but setData replaces them with ArrowedItem profile items, which isEnabled and getIcon
 * cast to, so those need setData first. Labels come from ContactMenuTask by position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class StatusMenuModel implements Section
{
  public StatusMenuModel(int communityIndex)
  {
    statusGroup = communityIndex;
    statusCodes.addElement(new Integer(1));

    // MSN adds 4, 6, 9, 7, 8; Yahoo and AIM add 4; ICQ adds 6; any other community adds nothing.
    if (communityIndex == CommunityController.msnIndex)
    {
      statusCodes.addElement(new Integer(4));
      statusCodes.addElement(new Integer(6));
      statusCodes.addElement(new Integer(9));
      statusCodes.addElement(new Integer(7));
      statusCodes.addElement(new Integer(8));
    }
    else if (communityIndex == CommunityController.yahooIndex)
    {
      statusCodes.addElement(new Integer(4));
    }
    else if (communityIndex == CommunityController.icqIndex)
    {
      statusCodes.addElement(new Integer(6));
    }
    else if (communityIndex == CommunityController.aimIndex)
    {
      statusCodes.addElement(new Integer(4));
    }

    statusCodes.addElement(new Integer(5));

    boolean supportAway = ConfigurationManager.getInstance()
                           .getBoolean("supportedOwnStatusTextChange", true);

    if (supportAway)
    {
      statusCodes.addElement(new Integer(12));
    }

    statusCodes.addElement(new Integer(13));
  }

  public final void setHandler(ItemStrip handler)
  {
    listener = handler;
  }

  public final int getCount()
  {
    return statusCodes.size();
  }

  public final boolean isEnabled(int index)
  {
    return ( (ArrowedItem) statusCodes.elementAt(index)).isChecked();
  }

  public final void setData(Object source)
  {
    // The source argument is ignored; items are loaded for this community.
    statusCodes = ContactMenuTask.getProfileItems(statusGroup);
  }

  /**
   * Requires setHandler to have been called; selects the first entry.
   */
  public final void reset()
  {
    listener.select(0);
  }

  public final void refresh()
  {
  }

  public final boolean isDone()
  {
    return true;
  }

  public final int getIndex()
  {
    return 3;
  }

  public final Image getIcon(int itemIndex, boolean flag)
  {
    // Item ids 12 and 13 use fixed images; others ask the configuration for this community's
    // status icon. flag picks the 02 image over the 01 image.
    switch ( ( (ArrowedItem) statusCodes.elementAt(itemIndex)).itemId)
    {
      case 12:
      {
        return StyleManager.loadImage(flag ? "CM_Me_status_message_02.png" :
                                          "CM_Me_status_message_01.png");
      }

      case 13:
      {
        return StyleManager.loadImage(flag ? "CM_Me_user_tile_02.png" :
                                          "CM_Me_user_tile_01.png");
      }

      default:
      {
        return StyleManager.loadImageAt(statusGroup,
                                        ConfigurationManager.getInstance()
                                        .getStatusIconName(statusGroup,
                                                           ( (ArrowedItem) statusCodes
                                                                .elementAt(
                                                                    itemIndex)).
                                                           itemId, flag));
      }
    }
  }

  public final int getSize()
  {
    return 24;
  }

  public final int getCapacity()
  {
    return 28;
  }

  public final String getLabel(int index)
  {
    return ContactMenuTask.getProfileItemLabel(statusGroup, index);
  }

  /**
   * Community index used for images, icon names and labels.
   */
  private int statusGroup;

  private ItemStrip listener;

  private Vector statusCodes = new Vector();
}
