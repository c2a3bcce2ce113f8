// Stand-in of the host platform (a list with a tree), for running the plugins here.
package kd.bos.list;

public interface TreeListView {
    TreeModel getTreeModel();
}
