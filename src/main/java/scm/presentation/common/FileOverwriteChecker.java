/*
 * Checks whether a file path can be written and prepares it. confirmOverwrite asks the user before
 * deleting a writable existing file or creating a missing parent directory, while resolveOverwrite
 * applies an answer given earlier without asking. Both first resolve the path to its canonical
 * form, and if that fails they show an error and return NO_OPTION.
 */
package scm.presentation.common;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import scm.utilities.SCMFileMgmt;

public class FileOverwriteChecker
{
    /**
     * The starting YES_OPTION is returned unchanged when no prompt is shown. After a prompt, its
     * result is returned as it came, and YES_OPTION or 3 triggers the delete or the directory
     * creation.
     */
    public static int confirmOverwrite(Component parent,
                                       String fileName,
                                       boolean allowAll)
    {
        int overwrite = JOptionPane.YES_OPTION;
        File file = new File(fileName);
        File canonFile = null;
        
        try
        {
            canonFile = file.getCanonicalFile();
        }
        catch (IOException e)
        {
            ScmDialog.showError(parent,
                                "Failed to generate file canonical path",
                                e);
                
            return JOptionPane.NO_OPTION;
        }
        
        if (canonFile.exists())
        {
            if (canonFile.canWrite())
            {
                String message = canonFile.getAbsolutePath() +
                    " exists and is writeable,\n"
                    + "Do you want to overwrite it?";

                // Only with allowAll does the prompt come from confirmYesNoAll; in both cases a
                // result of 3 is handled like yes.
                if (allowAll)
                    overwrite = ScmDialog.confirmYesNoAll(parent, message);
                else
                    overwrite = ScmDialog.confirmYesNo(parent, message);

                if ((overwrite == JOptionPane.YES_OPTION)
                        || (overwrite == 3))
                {
                    // Deleting the file now leaves the path free for the caller's write.
                    canonFile.delete();
                }
            }
        }
        else
        {
            File directory = canonFile.getParentFile();
            
            if (!directory.isDirectory())
            {
                String message = "Directory " + directory.getAbsolutePath()
                    + " does not exist,\n" + "Do you want to create it?";

                if (allowAll)
                    overwrite = ScmDialog.confirmYesNoAll(parent, message);
                else
                    overwrite = ScmDialog.confirmYesNo(parent, message);

                if ((overwrite == JOptionPane.YES_OPTION)
                        || (overwrite == 3))
                {
                    SCMFileMgmt.mkdirs(directory);
                }
            }
        }
        
        return overwrite;
    }
    
    /**
     * Never prompts. Only a confirmation of 3 lets it delete a writable file or create a missing
     * directory, returning OK_OPTION; any other value returns NO_OPTION in those cases. Otherwise
     * OK_OPTION is returned, which has the same value as YES_OPTION (0).
     */
    public static int resolveOverwrite(Component parent,
                                       String fileName,
                                       int confirmation)
    {
        int overwrite = JOptionPane.OK_OPTION;
        File file = new File(fileName);
        File canonFile = null;
        
        try
        {
            canonFile = file.getCanonicalFile();
        }
        catch (IOException e)
        {
            ScmDialog.showError(parent,
                                "Failed to generate file canonical path",
                                e);
                
            return JOptionPane.NO_OPTION;
        }
        
        if (canonFile.exists())
        {
            if (canonFile.canWrite())
            {
                if (confirmation == 3)
                {
                    canonFile.delete();
                    overwrite = JOptionPane.OK_OPTION;
                }
                else
                {
                    overwrite = JOptionPane.NO_OPTION;
                }
            }
        }
        else
        {
            File directory = canonFile.getParentFile();
            
            if (!directory.isDirectory())
            {
                if (confirmation == 3)
                {
                    SCMFileMgmt.mkdirs(directory);
                    overwrite = JOptionPane.OK_OPTION;
                }
                else
                {
                    overwrite = JOptionPane.NO_OPTION;
                }
            }
        }
        
        return overwrite;
    }
}
