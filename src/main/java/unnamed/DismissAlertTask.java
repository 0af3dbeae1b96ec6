/*
 * Closes an account's channel when one exists and then acknowledges that account's alert,
 * releasing its dialog state.
 */
package unnamed;

final class DismissAlertTask extends Action
{
    public final void run() {
        TcpSession session;
        if ((session = ConnectionPolicy.getInstance().getChannel(((MenuCommand) null).accountIndex)) != null) {
            session.close();
            Dialogs.getInstance().acknowledgeAlert(((MenuCommand) null).accountIndex);
        }
    }
}
