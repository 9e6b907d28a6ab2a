/*
 * Declares the callbacks a view calls to open, close, refresh and dispose a handler, to answer
 * expansion and child queries for each ViewNode, and to react to cell edits and selection, plus
 * two shared action codes.
 */
package scm.presentation.common;

import scm.presentation.view.ViewNode;

public interface NodeHandler
{
    public final static int ACTION_RETRY = 2;

    public static final int ACTION_CONFIRM = 3;

    void onOpen();

    void onClose();

    void onCellChanged(ViewNode node, int row, int column);

    boolean canExpand(ViewNode node, int depth);

    int getChildCount(ViewNode node, int depth);

    int getChildAt(ViewNode node, int index);

    int onNodeSelected(ViewNode node, int index);

    void onRefresh();

    void onDispose();

}
