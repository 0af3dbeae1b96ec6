/*
 * Builds a static "Debug" form with a Back command and reads the ECMTDebug configuration flag,
 * defaulting to false, when the class loads. When Back is chosen, the command listener returns to
 * the main canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DebugScreen implements CommandListener {
   private static Command backCommand = new Command("Back", 2, 1);
   private static Form debugForm = null;
   private static boolean debugEnabled;

   public final void commandAction(Command command, Displayable displayable) {
      // An identity check is enough because the single static command instance is the one added to
      // the form.
      if(command == backCommand) {
         MainCanvas.getInstance().show();
      }

   }

   public static void log(Object key, Throwable e, String additionalMessage) {}

   public static final void logValue(Object key, int i) {}

   static {
      debugForm = new Form("Debug");
      debugForm.addCommand(backCommand);
      debugEnabled = ConfigManager.getInstance().getBoolean("ECMTDebug", false);
   }
}
