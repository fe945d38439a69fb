/*
 * A rectangle stored as an origin plus a size, where size.x is the width and size.y the height;
 * GetMaxY adds the height to the origin y, e.g. y 10 with height 30 gives 40.
 */
package eu.ixnoria.lib.coregraphics;

public class CGRect {

	public CGPoint origin;
	public CGSize size;

	public static CGRect Make(float x, float y, float width, float height) {
		CGRect r = new CGRect();
		r.origin = CGPoint.Make(x, y);
		r.size = CGSize.Make(width, height);
		return r;
	}

	public CGSize size() {
		return size;
	}

	public static float GetMinX(CGRect r) {
		return r.origin.x;
	}

	public static float GetMinY(CGRect r) {
		return r.origin.y;
	}

	public static float GetMaxY(CGRect r) {
		return r.origin.y + r.size.y;
	}
}
