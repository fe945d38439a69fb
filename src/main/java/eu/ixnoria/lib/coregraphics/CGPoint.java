/*
 * A mutable float point; Subtract makes a new point a minus b, e.g. (5,3) minus (2,1) gives (3,2).
 */
package eu.ixnoria.lib.coregraphics;

public class CGPoint {

	public float x;
	public float y;

	public static CGPoint Make(float x, float y) {
		CGPoint p = new CGPoint();
		p.x = x;
		p.y = y;
		return p;
	}

	public static CGPoint Subtract(CGPoint a, CGPoint b) {
		return Make(a.x - b.x, a.y - b.y);
	}
}
