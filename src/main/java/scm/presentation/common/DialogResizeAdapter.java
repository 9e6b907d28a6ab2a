/*
 * Keeps a resizable dialog at the height given when the adapter was built, while its width can
 * change. On each resize, a width under 500 becomes 600, and any exception (such as a source that
 * is not a JDialog) is ignored.
 */
package scm.presentation.common;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;

class DialogResizeAdapter extends ComponentAdapter{
  
  private final PackageExtractFrame owner;
  private final int dialogHeight;

  DialogResizeAdapter(PackageExtractFrame owner, int dialogHeight){
    this.owner = owner;
    this.dialogHeight = dialogHeight;
  }

  public void componentResized(ComponentEvent e){
    try{
      JDialog dialog = (JDialog)e.getComponent();
      int minWidth = 500;
      int currentWidth = dialog.getWidth();
      if(currentWidth < minWidth){
        currentWidth = 600;
      }
      dialog.setSize(currentWidth, dialogHeight);
    }
    catch(Exception exc){}
  }
}
