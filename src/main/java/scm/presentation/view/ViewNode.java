package scm.presentation.view;

/**
 * A node of a view tree, as NodeHandler's callbacks receive it.
 */
public class ViewNode {
}
