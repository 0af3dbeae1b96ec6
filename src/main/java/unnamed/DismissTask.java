/*
 * Finds the event for ResourceLoader.slot; if one exists, stops its timer and acknowledges that
 * slot's alert.
 */
package unnamed;

final class DismissTask extends Action
{
	public void run()
	{
		ActiveEvent e = EventHub.getInstance().find(((ResourceLoader) null).slot);

		if (e != null)
		{
			e.stopTimer();
			AlertManager.getInstance().acknowledge(((ResourceLoader) null).slot);
		}
	}
}
