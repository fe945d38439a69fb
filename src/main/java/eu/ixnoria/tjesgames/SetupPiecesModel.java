/*
 * Holds the palette selection for SetupBoardView. nr 0–5 are white pieces and 6–11 black, so
 * color() is true from 6 and piece() is nr % 6; for example, nr 7 gives a black queen.
 */
package eu.ixnoria.tjesgames;

public class SetupPiecesModel {

    private boolean _selected=false;
    private int _nr=0;

    public void select(int nr) {
        _selected = true;
        _nr = nr;
    }

    public void deselect() {
        _selected = false;
    };

    public boolean selected()
    {
        return _selected;
    }

    public int nr()
    {
        return _nr;
    }

    // true for black
    public boolean color()
    {
        return (_nr<6?0:1)==1;
    }

    public int piece()
    {
        return _nr%6;
    }

};
