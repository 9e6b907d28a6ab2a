/*
 * Builds a Swing menu bar with a File menu holding a Quit or Close item and an Action menu holding
 * Raise Main Window, exposing those items so the owning window can attach its own listeners.
 * Callers add further items through the add and insert methods, where a null item means a
 * separator. The static addHelpMenu appends a right-aligned Help menu to any menu bar and hands
 * back its menu and three items through a four-slot array; rebuildHelpMenu uses it to fill this
 * bar's help fields, which insertHelpItem and replaceHelpMenu need.
 */
package scm.presentation.common;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

import scm.utilities.ScmCompManager;

public class MainMenuBar extends JMenuBar
{
   private JMenu fileMenu = null;
   private JMenu actionMenu = null;
   private JMenu helpMenu = null;

   private JMenuItem quitItem = null;
   private JMenuItem raiseItem = null;
   private JMenuItem helpItem = null;
   private JMenuItem screenHelpItem = null;
   private JMenuItem aboutItem = null;

   /**
    * useQuit true labels the item "Quit", false "Close"; both use Ctrl+Q.
    */
   public MainMenuBar(boolean useQuit)
   {
      super();
      setBorder(new BevelBorder(BevelBorder.RAISED));
      buildFileMenu(useQuit);
      buildActionMenu();
   }

   public JMenuItem getQuitItem()
   {
      return quitItem;
   }

   public JMenuItem getRaiseItem()
   {
      return raiseItem;
   }

   public JMenuItem getHelpItem()
   {
      return helpItem;
   }

   public void addMenu(JMenu aMenu)
   {
      add(aMenu);
   }

   /**
    * A null item inserts a separator at position instead, so callers can lay out groups with one
    * method; the same rule holds for the other add and insert methods.
    */
   public void insertFileItem(JMenuItem item, int position)
   {
      if (item == null)
         fileMenu.insertSeparator(position);
      else
         fileMenu.insert(item, position);
   }

   public void addFileItem(JMenuItem item)
   {
      if (item == null)
         fileMenu.addSeparator();
      else
         fileMenu.add(item);
   }

   public void insertActionItem(JMenuItem item, int position)
   {
      if (item == null)
         actionMenu.insertSeparator(position);
      else
         actionMenu.insert(item, position);
   }

   public void addActionItem(JMenuItem item)
   {
      if (item == null)
         actionMenu.addSeparator();
      else
         actionMenu.add(item);
   }

   /**
    * retItems needs at least four slots and receives the menu, Help, Screen Help and About items
    * in that order; topic is copied into a final local so the Screen Help listener can use it.
    */
   public static void addHelpMenu(JMenuBar menuBar, String helpPage, JMenuItem [] retItems)
   {
      final String topic = helpPage;
      
      JMenu helpMenu = new JMenu("Help");
      helpMenu.setMnemonic(KeyEvent.VK_H);
      // The horizontal glue takes the free space, pushing Help to the right edge of the bar.
      menuBar.add(Box.createHorizontalGlue());
      menuBar.add(helpMenu);

      JMenuItem screenHelpItem = new JMenuItem("Screen Help", KeyEvent.VK_S);
      // Ctrl+H opens the page passed in, while the plain Help item opens the index.
      screenHelpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H,
         ActionEvent.CTRL_MASK));
      screenHelpItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
             HelpViewer.showPage(topic);
         }
      });
      helpMenu.add(screenHelpItem);
      
      JMenuItem helpItem = new JMenuItem("Help", KeyEvent.VK_H);
      helpItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
             HelpViewer.showIndex();
         }
      });
      helpMenu.add(helpItem);
      // Index 2 falls after Screen Help and Help, so the separator sets About apart.
      helpMenu.insertSeparator(2);

      JMenuItem aboutItem = new JMenuItem("About ...", KeyEvent.VK_A);
      aboutItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            AboutDialog.showAbout();
         }
      });
      helpMenu.add(aboutItem);
      
      retItems[0] = helpMenu;
      retItems[1] = helpItem;
      retItems[2] = screenHelpItem;
      retItems[3] = aboutItem;  
   }

   /**
    * The help fields are assigned only here, from the array addHelpMenu fills.
    */
   public void rebuildHelpMenu(String newPage)
   {
      JMenuItem [] items = new JMenuItem[4];
      
      items[0] = helpMenu;
      items[1] = helpItem;
      items[2] = screenHelpItem;
      items[3] = aboutItem;

      addHelpMenu(this, newPage, items);
      
      helpMenu = (JMenu)items[0];
      helpItem = items[1];
      screenHelpItem = items[2];
      aboutItem = items[3];
   }

   public void insertHelpItem(JMenuItem item, int position)
   {
      if (item == null)
         helpMenu.insertSeparator(position);
      else
         helpMenu.insert(item, position);
   }

   /**
    * Removes the current help menu before adding a new one so the bar does not show two;
    * rebuildHelpMenu must have run once to set helpMenu.
    */
   public void replaceHelpMenu(String newPage)
   {
       remove(helpMenu);
       rebuildHelpMenu(newPage);
   }
       
   private void buildFileMenu(boolean useQuit)
   {
      fileMenu = new JMenu("File");
      fileMenu.setMnemonic(KeyEvent.VK_F);
      add(fileMenu);

      if (useQuit)
         quitItem = new JMenuItem("Quit", KeyEvent.VK_Q);
      else
         quitItem = new JMenuItem("Close", KeyEvent.VK_C);

      quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                              ActionEvent.CTRL_MASK));
      fileMenu.add(quitItem);
   }

   private void buildActionMenu()
   {
      actionMenu = new JMenu("Action");
      actionMenu.setMnemonic(KeyEvent.VK_A);
      add(actionMenu);

      raiseItem = new JMenuItem("Raise Main Window");
      raiseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                               ActionEvent.CTRL_MASK));

      actionMenu.add(raiseItem);

      // Component 9 is the main frame; if it is not registered when the bar is built, the raise
      // item stays disabled.
      ScmBaseFrame mainFrame =
         (ScmBaseFrame)ScmCompManager.locate(9);

      if (mainFrame == null)
         raiseItem.setEnabled(false);
      else
         raiseItem.addActionListener(new ActionListener()
                                        {
                                           public void actionPerformed(ActionEvent e)
                                           {  
                                              raiseMainWindow();
                                           }
                                        });

   }

   public void clearFileMnemonic()
   {
      // Mnemonic 0 removes the Alt shortcut from the File menu.
      fileMenu.setMnemonic(0);
   }

   public void clearActionMnemonic()
   {
      actionMenu.setMnemonic(0);
   }

   public static void raiseMainWindow()
   {
      ScmBaseFrame mainFrame =
         (ScmBaseFrame)ScmCompManager.locate(9);
      // NORMAL restores an iconified frame before show and requestFocus bring it forward; this
      // static method expects component 9 to be registered.
      mainFrame.setState(Frame.NORMAL);
      mainFrame.show();
      mainFrame.requestFocus();   
   }
}
