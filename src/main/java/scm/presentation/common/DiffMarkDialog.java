/*
 * Asks the user how to apply one diff change and returns the choice as a bit mask of FLAG_ values,
 * or -1. chooseAction, for the main diff frame, and chooseAlternateAction, for the alternate
 * frame, both call showDialog. showDialog builds four icon buttons in a JOptionPane, places the
 * pane away from the click, blocks, and decodes the pressed button from its icon. A new instance
 * is stored in the static current on each call and listens to the buttons; the buttons end the
 * pane by writing into the static optionPane. A middle- or right-press on a Change-type button
 * opens a popup whose items rewrite the target's changeType and call the frame's applyChange
 * directly. That path makes showDialog return -1.
 */
package scm.presentation.common;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import scm.Scm;
import scm.presentation.altdiff.AltDiffChange;
import scm.presentation.altdiff.AltDiffFrame;
import scm.presentation.diff.MainDiffFrame;
import scm.presentation.diff.MainDiffFrame.DiffChange;

public  class   DiffMarkDialog implements ActionListener,
        MouseListener, ImageObserver
{
    /**
     * Each flag is a separate bit, so one result can combine side, unit and edit kind. For
     * example, choosing the line button of an Insert gives FLAG_FIRST | FLAG_INSERT | FLAG_LINE =
     * 0x10101.
     */
    private static final int  FLAG_FIRST = 0x1;
    private static final int  FLAG_SECOND = 0x10;
    private static final int  FLAG_LINE = 0x100;
    private static final int  FLAG_BLOCK = 0x1000;
    private static final int  FLAG_INSERT = 0x10000;
    private static final int  FLAG_DELETE = 0x100000;
    private static final int  FLAG_CHANGE = 0x1000000;


    private static final String LEFT = "left";
    private static final String RIGHT = "right";

    /**
     * Replaced on every showDialog call; it listens to that call's buttons.
     */
    private static DiffMarkDialog current;
    /**
     * Shared with the listeners: setting its value closes the modal dialog that showDialog is
     * waiting on.
     */
    private static JOptionPane	optionPane;


    // Images used on Apply/Marking buttons

    private static ImageIcon addBlockIcon = null;
    private static ImageIcon addLineIcon = null;
    private static ImageIcon deleteBlockIcon = null;
    private static ImageIcon deleteLineIcon = null;
    private static ImageIcon rightGreenIcon = null;
    private static ImageIcon leftGreenIcon = null;
    private static ImageIcon copyBlockRightIcon = null;
    private static ImageIcon copyBlockLeftIcon = null;

    // Base frame that opened the dialog (used as parent)

    private ScmBaseFrame frame = null;

    /**
     * Stays -1 until showDialog assigns MODE_MAIN or MODE_ALT. showPopup and its menu items branch
     * on it to cast frame and target.
     */
    private int mode = -1;
    private Object target = null;  // DiffChange or AltDiffChange being applied

    private static int MODE_MAIN = 1;
    private static int MODE_ALT = 2;

    /**
     * A side of 0 puts the primary edit on the left; any other value puts it on the right.
     */
    public static int chooseAction
                (       MainDiffFrame       frame,
                        Point               point,
                        DiffChange          target,
                        int                 side
                )
    {
        return (showDialog (frame, MODE_MAIN, point, target,
                side));
    }

    /**
     * Always passes side 1, so the primary edit is on the right and the reverse edit on the left.
     */
    public static int chooseAlternateAction
                (       AltDiffFrame       frame,
                        Point               point,
                        AltDiffChange      target
                )
    {
        return (showDialog (frame, MODE_ALT, point, target,
                1));
    }


    private static int showDialog
                (       ScmBaseFrame            frame,
                        int                     mode,
                        Point                   point,
                        Object                  target,
                        int                     side
                )
    {


        ImageIcon[]         iconArray = new ImageIcon[4];


        String title = "Apply Difference Mark";

        String priMark = null;

        // Any changeType other than exactly "Insert" or "Delete" is handled as a Change below.
        if (mode == MODE_MAIN) {
            priMark = ((DiffChange) target).changeType;
        } else if (mode == MODE_ALT) {
            priMark = ((AltDiffChange) target).changeType;
        }

        String  secMark = null;

        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints cons = new GridBagConstraints();

        // A fresh instance per call carries this frame and target. loadIcons still builds the
        // shared icons only once.
        current = new DiffMarkDialog(frame, target);

        current.loadIcons();

        current.mode = mode;

        int     returnVal = -1;


        String side1;
        String side2;

        // The reverse of an Insert on one side is a Delete on the other, so the icon pairs swap
        // accordingly.
        if (priMark.equals("Insert")) {
            secMark = "Delete";
            iconArray[0] = addBlockIcon;
            iconArray[1] = addLineIcon;
            iconArray[2] = deleteBlockIcon;
            iconArray[3] = deleteLineIcon;
        } else if (priMark.equals("Delete")) {
            secMark = "Insert";
            iconArray[0] = deleteBlockIcon;
            iconArray[1] = deleteLineIcon;
            iconArray[2] = addBlockIcon;
            iconArray[3] = addLineIcon;
        } else {
            // Change

            secMark = "Change";

            // For a Change, the block and line icons of the first pair point toward the primary
            // side, and the second pair toward the other side.
            if (side == 0) {
                iconArray[0] = copyBlockLeftIcon;
                iconArray[1] = leftGreenIcon;
                iconArray[2] = copyBlockRightIcon;
                iconArray[3] = rightGreenIcon;
            } else {
                iconArray[0] = copyBlockRightIcon;
                iconArray[1] = rightGreenIcon;
                iconArray[2] = copyBlockLeftIcon;
                iconArray[3] = leftGreenIcon;
            }
        }

        if (side == 0) {
            side1 = LEFT;
            side2 = RIGHT;
        } else {
            side1 = RIGHT;
            side2 = LEFT;
        }

        JLabel firstLabel = new JLabel
                ("Apply this " + priMark + " edit to the " + side1 +
                        " panel.");

        JLabel secondLabel = new JLabel
                    ("Reverse case: Apply as " + secMark + " to the "
                            + side2 + " panel.");

        JButton button1 = new JButton (priMark + " block " +
                side1, iconArray[0]);

        JButton button2 = new JButton (priMark + " line " +
                side1, iconArray[1]);

        JButton button3 = new JButton (secMark + " block " +
                side2, iconArray[2]);

        JButton button4 = new JButton (secMark + " line " +
                side2, iconArray[3]);

        button1.addActionListener(current);
        button2.addActionListener(current);
        button3.addActionListener(current);
        button4.addActionListener(current);

        button1.addMouseListener(current);
        button2.addMouseListener(current);
        button3.addMouseListener(current);
        button4.addMouseListener(current);

        cons.gridx = 0;
        cons.gridy = 0;
        cons.gridwidth = 2;
        cons.anchor = GridBagConstraints.WEST;
        cons.insets = new Insets (10, 10, 5, 10);
        panel.add (firstLabel, cons);

        cons.gridy++;
        cons.gridwidth = 1;
        cons.anchor = GridBagConstraints.CENTER;

        cons.insets = new Insets (5, 10, 5, 5);
        panel.add (button1, cons);

        cons.gridx++;
        cons.insets = new Insets (5, 5, 5, 10);
        panel.add (button2, cons);

        cons.gridy++;
        cons.gridx = 0;
        cons.gridwidth = 2;
        cons.anchor = GridBagConstraints.WEST;
        cons.insets = new Insets (5, 10, 5, 10);
        panel.add (secondLabel, cons);

        cons.gridy++;
        cons.gridwidth = 1;
        cons.anchor = GridBagConstraints.CENTER;
        cons.insets = new Insets (5, 10, 5, 5);
        panel.add (button3, cons);

        cons.gridx++;
        cons.insets = new Insets (5, 5, 5, 10);
        panel.add (button4, cons);

        Object[] options = {"Cancel"};

        // The only option is Cancel. The four action buttons sit inside the message panel, so
        // actionPerformed must set the pane's value itself.
        optionPane = new JOptionPane(panel,
                JOptionPane.QUESTION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION,
                null, options, null);

        JDialog dialog = optionPane.createDialog (frame, title);

        // Move the dialog above or below the point at which the
        // user clicked, so that it does not cover the marked lines.

        Rectangle rect = dialog.getBounds();

        int     top = rect.y;
        int     bottom = rect.y + rect.height;
        int     midpoint = rect.y + rect.height / 2;

        int             offset = 20;

        int             targetX = rect.x;
        int             targetY = rect.y;

        // When the click lies between 20 pixels above the dialog and its midpoint, the dialog
        // moves 40 pixels below the click; nearer the bottom, its bottom edge goes 40 pixels
        // above. For example, with y=300 and height 200 (midpoint 400), a click at 350 gives 390,
        // and a click at 450 gives 210.
        if (point.y > (top - offset) && point.y <= midpoint) {
            targetY = point.y + (2 * offset);
        } else if (point.y > midpoint && point.y < (bottom + offset)) {
            targetY = point.y - rect.height - (2 * offset);
        }

        dialog.setLocation (targetX, targetY);

        // Blocks until a button, a popup item, Cancel or the window close sets or leaves the
        // value.
        dialog.setVisible (true);

        Object value = optionPane.getValue();

        // A JMenuItem value means a popup item already applied the change, so the caller is told
        // to do nothing.
        if (value == null || value.equals (options[0]) ||
                (value instanceof JMenuItem)) {
            returnVal = -1;
        } else {
            returnVal = FLAG_FIRST;

            // Replaces FLAG_FIRST rather than adding to it, so only the reverse-case buttons carry
            // FLAG_SECOND.
            if (!(((JButton) value) == button1 ||
                    ((JButton) value) == button2)) {
                returnVal = FLAG_SECOND;
            }

            // Decoding by icon works whatever the button order for priMark and side, because each
            // icon is one shared static object. Any other icon yields -1.
            if (((JButton) value).getIcon().equals
                    (addBlockIcon)) {
                // This is a block add
                returnVal |= FLAG_INSERT | FLAG_BLOCK;
            } else if (((JButton) value).getIcon().equals
                    (addLineIcon)) {
                // This is a line add
                returnVal |= FLAG_INSERT | FLAG_LINE;
            } else if (((JButton) value).getIcon().equals
                    (deleteBlockIcon)) {
                // This is a block delete
                returnVal |= FLAG_DELETE | FLAG_BLOCK;
            } else if (((JButton) value).getIcon().equals
                    (deleteLineIcon)) {
                // This is a line delete
                returnVal |= FLAG_DELETE | FLAG_LINE;
            } else if (((JButton) value).getIcon().equals
                    (copyBlockLeftIcon) ||
                            ((JButton) value).getIcon().equals
                                    (copyBlockRightIcon)) {
                // A block change
                returnVal |= FLAG_CHANGE | FLAG_BLOCK;

            } else if (((JButton) value).getIcon().equals
                    (leftGreenIcon) ||
                            ((JButton) value).getIcon().equals
                                    (rightGreenIcon)) {
                // A line change
                returnVal |= FLAG_CHANGE | FLAG_LINE;

            }
            else {
                returnVal = -1;
            }
        }



        return (returnVal);
    }

    private DiffMarkDialog (ScmBaseFrame        frame,
                    Object                      target)
    {
        this.frame = frame;
        this.target = target;
    }

    /**
     * All eight icons are assigned together, so checking one of them is enough to skip reloading.
     */
    private void loadIcons
                ()
    {
        if (deleteBlockIcon != null) {
            return;
        }

        URL url = Scm.class.getResource("images/Copy.gif");
        ImageIcon leftIcon = new ImageIcon(url);

        url = Scm.class.getResource("images/addBlock.gif");
        addBlockIcon = overlay(leftIcon, new ImageIcon(url));

        url = Scm.class.getResource("images/addLine.gif");
        addLineIcon = overlay(leftIcon, new ImageIcon(url));

        url = Scm.class.getResource("images/deleteBlock.gif");
        deleteBlockIcon = overlay(leftIcon, new ImageIcon(url));

        url = Scm.class.getResource("images/deleteLine.gif");
        deleteLineIcon = overlay(leftIcon, new ImageIcon(url));

        url = Scm.class.getResource("images/Right_Green.gif");
        rightGreenIcon = overlay(leftIcon, new ImageIcon(url));

        url = Scm.class.getResource("images/Left_Green.gif");
        leftGreenIcon = overlay(leftIcon, new ImageIcon(url));

        url = Scm.class.getResource("images/copyBlockRight.gif");
        copyBlockRightIcon = overlay(leftIcon, new ImageIcon(url));

        url = Scm.class.getResource("images/copyBlockLeft.gif");
        copyBlockLeftIcon = overlay(leftIcon, new ImageIcon(url));
    }

    private ImageIcon overlay
                (               ImageIcon           leftIcon,
                                ImageIcon           rightIcon
                )
    {
        // Overlay the small action icon on the copy icon

        int     width = leftIcon.getIconWidth();
        int     height = leftIcon.getIconHeight();

        // Each icon is the copy image with the action image scaled to 15×15 at x=8. Its bottom
        // aligns with the base image, on a canvas 6 pixels wider and 1 taller.
        BufferedImage   bufferedImage = new BufferedImage
                (width + 6, height + 1,
                        BufferedImage.TYPE_4BYTE_ABGR);

        // Create a graphics contents on the buffered image
        Graphics g = bufferedImage.getGraphics();

        // Draw the left image on the buffered image
        g.drawImage (leftIcon.getImage(), 0, 0, this);

        // Draw the second image on the buffered image
        g.drawImage (rightIcon.getImage(), 8, height - 15,
                15, 15, this);

        // Return overlayed image
        return (new ImageIcon (bufferedImage));
    }

    /**
     * Serves only as the observer argument to drawImage in overlay; later image updates are
     * ignored.
     */
    public boolean imageUpdate (
            Image img,
            int infoflags,
            int x,
            int y,
            int width,
            int height)
    {
        return true;
    }


    public void actionPerformed(ActionEvent e)
    {

        // Stores the pressed button as the pane's value, which closes the dialog; showDialog then
        // compares it with its buttons.
        optionPane.setValue(e.getSource());
    }

    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {
        JButton         button;
        boolean verticalLine = false;
        int side = -1;

        // Modifiers are matched by equality, so only a bare middle or right press counts; one with
        // extra modifier keys is ignored.
        if (e.getModifiers() == InputEvent.BUTTON2_MASK ||
                e.getModifiers() == InputEvent.BUTTON3_MASK) {
            if (e.getSource() instanceof JButton) {
                button = (JButton) e.getSource();
            } else {
                return;
            }
        } else {
            return;
        }

        // Only the four Change icons open the popup, compared by identity. The block icons also
        // set verticalLine, making the popup act on a block.
        if (button.getIcon() == leftGreenIcon) {
            side = 1;
        } else if (button.getIcon() == rightGreenIcon) {
            side = 0;
        } else if (button.getIcon() == copyBlockLeftIcon) {
            side = 1;
            verticalLine = true;
        } else if (button.getIcon() == copyBlockRightIcon) {
            side = 0;
            verticalLine = true;
        } else {
            return;
        }

        showPopup (e, verticalLine, side);
    }

    public void mouseReleased(MouseEvent e) {}

    private void showPopup (
            MouseEvent e,
            boolean verticalLine,
            int side)
    {
        String	 	unit = "line";

        if (verticalLine) {
            unit = "block";
        }

        String  location = " (left)";

        if (side == 1) {
            location = " (right)";
        }

        int diffSide = -1;

        // The main frame supplies its current diff side, while the alternate frame is always
        // treated as side 1.
        if (mode == MODE_MAIN) {
            diffSide = ((MainDiffFrame) frame).getDiffSide();
        } else if (mode == MODE_ALT) {
            diffSide = 1;
        }

        JPopupMenu 	popup = new JPopupMenu();

        JMenuItem 	itemDelete = new JMenuItem
                ("Delete this " + unit + location);

        JMenuItem 	itemInsertAbove = new JMenuItem
                ("Apply As Insert Above");

        JMenuItem 	itemInsertBelow = new JMenuItem
                ("Apply As Insert Below");

        popup.add (itemDelete);
        popup.add (itemInsertAbove);
        popup.add (itemInsertBelow);

        final boolean   singleLine = !verticalLine;
        // True when the side chosen here differs from the frame's diff side. Both insert items
        // pass the negated value to applyChange.
        final boolean   reverseSide = diffSide != side;

        itemDelete.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The main frame receives singleLine, while the alternate frame receives its
                // negation, in this item and in both insert items.
                if (mode == MODE_MAIN) {
                    DiffChange target = (DiffChange) DiffMarkDialog.this.target;
                    target.changeType = "Change-Delete";

                    ((MainDiffFrame) frame).applyChange
                            (target, singleLine, reverseSide);
                } else if (mode == MODE_ALT) {
                    AltDiffChange       target = (AltDiffChange)
                            DiffMarkDialog.this.target;

                    target.changeType = "Change-Delete";

                    ((AltDiffFrame) frame).applyChange
                            (target, !singleLine, reverseSide);
                }

                // Setting a menu item as the value closes the pane, and showDialog then returns -1
                // because the change is already applied.
                optionPane.setValue(e.getSource());
            }
        }
        );

        itemInsertAbove.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (mode == MODE_MAIN) {
                    DiffChange target = (DiffChange) DiffMarkDialog.this.target;
                    target.changeType = "Change-Insert-Above";

                    ((MainDiffFrame) frame).applyChange
                            (target, singleLine, !reverseSide);
                } else if (mode == MODE_ALT) {
                    AltDiffChange       target = (AltDiffChange)
                            DiffMarkDialog.this.target;

                    target.changeType = "Change-Insert-Above";

                    ((AltDiffFrame) frame).applyChange
                            (target, !singleLine, !reverseSide);
                }

                optionPane.setValue(e.getSource());
            }
        }
        );

        itemInsertBelow.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (mode == MODE_MAIN) {
                    DiffChange target = (DiffChange) DiffMarkDialog.this.target;
                    target.changeType = "Change-Insert-Below";

                    ((MainDiffFrame) frame).applyChange
                            (target, singleLine, !reverseSide);
                } else if (mode == MODE_ALT) {
                    AltDiffChange       target = (AltDiffChange)
                            DiffMarkDialog.this.target;

                    target.changeType = "Change-Insert-Below";

                    ((AltDiffFrame) frame).applyChange
                            (target, !singleLine, !reverseSide);
                }

                optionPane.setValue(e.getSource());
            }
        }
        );

        popup.show (e.getComponent(), e.getX(), e.getY());
    }

    /**
     * True for any result from a line button, whatever its edit kind or side.
     */
    public static boolean isLine (int flags) {
        if ((flags & FLAG_LINE) != 0) {
            return true;
        }

        return false;
    }

    /**
     * True only for results from the reverse-case buttons, because only those set FLAG_SECOND.
     */
    public static boolean isReverse (int flags) {
        if ((flags & FLAG_SECOND) != 0) {
            return true;
        }

        return false;
    }

}
