package scm.presentation.diff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;

import scm.Scm;
import scm.presentation.common.DiffMarkDialog;
import scm.presentation.common.ScmBaseFrame;

/**
 * Shows two texts side by side, left and right, with a mark per difference in the margin between
 * them. The diff side (0 left, 1 right) is the panel the marks work on: a change applied as it
 * stands makes the diff side's lines equal to the other side's; applied in reverse it makes the
 * other side's lines equal to the diff side's. After each change the differences are recomputed.
 */
public class MainDiffFrame extends ScmBaseFrame
{
    // texts.get(0) holds the left panel's lines, texts.get(1) the right panel's: Lists of String.
    List texts;
    List changes = new ArrayList();

    private int diffSide;
    private JTextArea[] areas = {new JTextArea(), new JTextArea()};
    private JPanel margin = new JPanel(null);
    private DefaultHighlighter.DefaultHighlightPainter painter =
            new DefaultHighlighter.DefaultHighlightPainter(Color.yellow);

    public MainDiffFrame (String title, List left, List right, int diffSide)
    {
        super (title, false, 800, 600);

        this.diffSide = diffSide;
        texts = Arrays.asList(new ArrayList(left), new ArrayList(right));

        for (int i = 0; i < areas.length; i++) {
            areas[i].setEditable(false);
            areas[i].setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        }

        margin.setPreferredSize(new Dimension(24, 0));

        // The margin sits at the right edge of the left half, between the two texts.
        JPanel half = new JPanel(new BorderLayout());
        half.add(areas[0]);
        half.add(margin, BorderLayout.EAST);

        JPanel both = new JPanel(new GridLayout(1, 2, 4, 0));
        both.add(half);
        both.add(areas[1]);

        getContentPane().add(new JScrollPane(both));

        refresh();
    }

    public int getDiffSide ()
    {
        return diffSide;
    }

    /**
     * Applies a change to the diff side, or with reverseSide to the other side: the target's lines
     * of the change are replaced by the other side's lines. singleLine keeps only the first line
     * of each side's lines. The popup's variants instead delete the target's lines
     * (Change-Delete), or put the other side's lines above (Change-Insert-Above) or below
     * (Change-Insert-Below) the target's lines, which stay.
     */
    public void applyChange (DiffChange change, boolean singleLine,
            boolean reverseSide)
    {
        Chunk to = change.delta.getSource();
        Chunk from = change.delta.getTarget();
        int side = diffSide;

        if (reverseSide) {
            to = change.delta.getTarget();
            from = change.delta.getSource();
            side = 1 - diffSide;
        }

        List toLines = firstLines(to.getLines(), singleLine);
        List lines = new ArrayList(firstLines(from.getLines(), singleLine));

        if (change.changeType.equals("Change-Delete")) {
            lines.clear();
        } else if (change.changeType.equals("Change-Insert-Above")) {
            lines.addAll(toLines);
        } else if (change.changeType.equals("Change-Insert-Below")) {
            lines.addAll(0, toLines);
        }

        List text = (List) texts.get(side);

        text.subList(to.getPosition(), to.getPosition() + toLines.size()).clear();
        text.addAll(to.getPosition(), lines);

        refresh();
    }

    private List firstLines (List lines, boolean singleLine)
    {
        if (singleLine && lines.size() > 1) {
            return lines.subList(0, 1);
        }

        return lines;
    }

    protected DiffChange newChange ()
    {
        return new DiffChange();
    }

    protected void markClicked (DiffChange change, Point point)
    {
        int flags = DiffMarkDialog.chooseAction(this, point, change, diffSide);

        if (flags != -1) {
            applyChange(change, DiffMarkDialog.isLine(flags),
                    DiffMarkDialog.isReverse(flags));
        }
    }

    // Shows both texts, highlights the differing lines and puts a mark at each change's line on
    // the diff side.
    private void refresh ()
    {
        int height = areas[0].getFontMetrics(areas[0].getFont()).getHeight();

        for (int side = 0; side < 2; side++) {
            List text = (List) texts.get(side);
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < text.size(); i++) {
                buffer.append(i == 0 ? "" : "\n").append(text.get(i));
            }

            areas[side].setText(buffer.toString());
            areas[side].getHighlighter().removeAllHighlights();
        }

        margin.removeAll();
        changes.clear();

        List deltas = DiffUtils.diff((List) texts.get(diffSide),
                (List) texts.get(1 - diffSide)).getDeltas();

        for (int i = 0; i < deltas.size(); i++) {
            AbstractDelta delta = (AbstractDelta) deltas.get(i);
            final DiffChange change = newChange();
            String icon;

            change.delta = delta;

            if (delta.getType() == DeltaType.INSERT) {
                change.changeType = "Insert";
                icon = "addLine.gif";
            } else if (delta.getType() == DeltaType.DELETE) {
                change.changeType = "Delete";
                icon = "deleteLine.gif";
            } else {
                change.changeType = "Change";
                icon = (diffSide == 0 ? "Left_Green.gif" : "Right_Green.gif");
            }

            changes.add(change);

            highlight(diffSide, delta.getSource());
            highlight(1 - diffSide, delta.getTarget());

            JButton mark = new JButton(new ImageIcon
                    (Scm.class.getResource("images/" + icon)));

            mark.setToolTipText(change.changeType);
            mark.setBounds(2, areas[0].getInsets().top +
                    delta.getSource().getPosition() * height, 20, height);

            // DiffMarkDialog places itself by the clicked point in screen coordinates.
            mark.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    markClicked(change,
                            ((JButton) e.getSource()).getLocationOnScreen());
                }
            });

            margin.add(mark);
        }

        margin.revalidate();
        margin.repaint();
    }

    private void highlight (int side, Chunk chunk)
    {
        if (chunk.size() == 0) {
            return;
        }

        try {
            areas[side].getHighlighter().addHighlight
                    (areas[side].getLineStartOffset(chunk.getPosition()),
                            areas[side].getLineEndOffset(chunk.last()), painter);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main (String[] args) throws IOException
    {
        MainDiffFrame frame = new MainDiffFrame(args[0] + " : " + args[1],
                Files.readAllLines(Paths.get(args[0])),
                Files.readAllLines(Paths.get(args[1])), 0);

        frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * One difference between the texts: its type as DiffMarkDialog reads it (or as its popup
     * rewrites it) and the lines of each side.
     */
    public static class DiffChange
    {
        public String changeType;

        // source: the diff side's lines; target: the other side's.
        AbstractDelta delta;
    }
}
