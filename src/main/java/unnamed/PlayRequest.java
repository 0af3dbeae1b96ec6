package unnamed;

public class PlayRequest {

	public String sound;
	public int id;
	
	/**
	 * Stores the sound key and an int value used elsewhere as a volume level.
	 */
	public PlayRequest(String sound,int id) {
		this.sound = "";
		this.id = 0;
		this.sound = sound;
		this.id = id;
	}
	
	
}
