package eu.ixnoria.lib.coregraphics;

/** x is the width, y the height. */
public class CGSize {

	public float x;
	public float y;

	public static CGSize Make(float width, float height) {
		CGSize s = new CGSize();
		s.x = width;
		s.y = height;
		return s;
	}

	public float width() {
		return x;
	}

	public float height() {
		return y;
	}
}
