/*
 * Holds the user-facing texts for file save errors as mutable static strings.
 */
package unnamed;

public class FileMessages {

	public static String fileExistsMessage = "File already exists";
	public static String saveFailedMessage = "Failed to save file";
	public static String invalidFileNameMessage = "Invalid file name";

}
