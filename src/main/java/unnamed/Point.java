/*
 * A mutable pair of integer coordinates, both zero by default.
 */
package unnamed;

public class Point {

	
	
	public int x=0;
	public int y=0;
	

	
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point() {
		x=0;
		y=0;
	}

}
