/*
 * A two-text diff window whose marks open DiffMarkDialog's alternate chooser. The chosen flags
 * turn into a line-or-block, normal-or-reverse call on the inherited applyChange.
 */
package scm.presentation.altdiff;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import scm.presentation.common.DiffMarkDialog;
import scm.presentation.diff.MainDiffFrame;

/**
 * Shows the differences between two texts, block by block. DiffMarkDialog's alternate mode
 * always works on the right panel, so the right panel is the diff side here.
 */
public class AltDiffFrame extends MainDiffFrame
{
    public AltDiffFrame (String title, List left, List right)
    {
        super (title, left, right, 1);
    }

    public void applyChange (AltDiffChange change, boolean block,
            boolean reverseSide)
    {
        // The block flag is inverted before the base class sees it. From markClicked, a line
        // choice gives block false here, so super receives true.
        super.applyChange(change, !block, reverseSide);
    }

    protected DiffChange newChange ()
    {
        // Factory for the changes, so every change is an AltDiffChange; the casts in markClicked
        // rely on this.
        return new AltDiffChange();
    }

    protected void markClicked (DiffChange change, Point point)
    {
        int flags = DiffMarkDialog.chooseAlternateAction
                (this, point, (AltDiffChange) change);

        // A result of -1 means no action was chosen, and then nothing is applied.
        if (flags != -1) {
            applyChange((AltDiffChange) change, !DiffMarkDialog.isLine(flags),
                    DiffMarkDialog.isReverse(flags));
        }
    }

    public static void main (String[] args) throws IOException
    {
        // args[0] and args[1] are the left and right file paths; each file is read whole as lines.
        AltDiffFrame frame = new AltDiffFrame(args[0] + " : " + args[1],
                Files.readAllLines(Paths.get(args[0])),
                Files.readAllLines(Paths.get(args[1])));

        frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
