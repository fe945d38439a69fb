package eu.ixnoria.lib.foundation;

/** A row within a section of a table. */
public class NSIndexPath {

	private int section;
	private int row;

	public static NSIndexPath indexPathForRow_inSection(int row, int section) {
		NSIndexPath indexPath = new NSIndexPath();
		indexPath.row = row;
		indexPath.section = section;
		return indexPath;
	}

	public int section() {
		return section;
	}

	public int row() {
		return row;
	}
}
