/*
 * Counts the material of both colours through JNI and keeps the per-type difference. Slots 0 to 4
 * of each array hold queens, rooks, bishops, knights and pawns; d holds colour 0 minus colour 1.
 * capture() must run before the arrays reflect the current position.
 */
package eu.ixnoria.tjesgames;

import eu.ixnoria.tjesgameschess.JNI;

//////////////////////
public class FigurinesModel
{
	public static FigurinesModel _instance=null;
	public static FigurinesModel sharedInstance()
	{
		if(_instance == null)_instance = new FigurinesModel();
		return _instance;
	}
	
	public int	n[][] = new int[2][];
	public int	d[];
	private FigurinesModel()
	{
		n[0] = new int[5];
		n[1] = new int[5];
	
		d = new int[5];
		
		for(int i=0;i<5;i++)
		{
			n[0][i]    = 0;
			n[1][i]    = 0;
			d[i]   = 0;
		}
	}
	public void capture()
	{
		for(int color=0;color<2;color++)
		{
			// Only slots 0 to 3 need resetting, since slot 4 is overwritten with the pawn count
			// below.
			for(int i=0;i<4;i++)
			{
				n[color][i] = 0;
			}
			int num=JNI.numberOfPieces(color);
			for(int i=0;i<num;i++)
			{
				// Pieces matching none of these four bits are not counted.
				switch(JNI.getPiece(color,i))
				{
					case JNI.QUEEN_BIT: ++n[color][0];break; // queen
					case JNI.ROOK_BIT: ++n[color][1];break; // rook
					case JNI.BISHOP_BIT: ++n[color][2];break; // bishop
					case JNI.KNIGHT_BIT: ++n[color][3];break; // knight
				}
			}
		}
		n[0][4] = JNI.numberOfPawns(0);
		n[1][4] = JNI.numberOfPawns(1);
	
		for(int i=0;i<5;i++)
		{
			// Example: colour 0 has one queen and colour 1 none, so d[0] is 1; a negative value
			// means colour 1 has more of that type.
			d[i] = n[0][i] - n[1][i];
		}
	}
}
