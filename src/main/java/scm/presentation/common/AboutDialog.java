/*
 * Shows a modal About box that is built once and then reused. showAbout creates the single
 * instance on first use and fills it through buildContent: a splash image, version and license
 * text fetched from the server interface, and an OK button. On every call it then sets the title
 * from the server name, resolved address and port, and shows the dialog. Content is never rebuilt,
 * so the version and license text come from the first fetch only. buildContent sizes and wires the
 * static instance directly, so it must run after instance is assigned.
 */
package scm.presentation.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.plaf.metal.MetalButtonUI;

import scm.Scm;
import scm.interfaces.Scmd_int;
import scm.presentation.ScmMainDisplay;
import scm.transport.License_d;
import scm.transport.SoftwareVersion_d;
import scm.utilities.ScmCompManager;

/********************************************************************
*
*   File    :   aboutdialog.java
*
*   Desc    :   dialog class for generating the about informaton of
*                the software screen.
*
*********************************************************************/
public  class   AboutDialog extends JDialog

{


/**
 * Single shared dialog; null until the first showAbout call, after which every call reuses it.
 */
private  static AboutDialog instance = null;

/**
 * Holds the version record from the one content build; stays null if the server returned none.
 */
private  static SoftwareVersion_d softwareVersion;

private  static String aboutTitle = "About SpectrumSCM";

/**
 * Added to the splash image height to leave room for the text area, the OK button and their
 * insets.
 */
final static int bottomPadding = 320;


/********************************************************************
*
*   Method  :   showAbout
*
*   Output  :   pops up the about scm server version screen.
*
*
*********************************************************************/


public static void showAbout()

{


ScmMainDisplay mainDisplay = (ScmMainDisplay) ScmCompManager.locate(9);

// Only the first call builds content; later calls just refresh the title and show the existing
// dialog.
if (instance == null)
	{
	instance = new  AboutDialog(mainDisplay, aboutTitle);
	// Must follow the assignment above, since buildContent adds to, sizes and hides the static
	// instance.
	instance.buildContent();
	}


try 	{
	
	String	title = aboutTitle + ": ";
	// If the server name is already a literal address, getHostAddress returns the same string, so
	// the address is not repeated in brackets. Otherwise the title becomes "About SpectrumSCM:
	// name(address):port".
	String 	 hostName = InetAddress.getByName(Scm.getServerName()).getHostAddress();
        if (Scm.getServerName().equals(hostName)) {
          	title += Scm.getServerName();
        } else {
          	title += Scm.getServerName() + "(" + hostName + ")";
       	 }

    		title += ":" + Scm.getServerPort();
		instance.setTitle( title );
		}
	catch (Exception e)
		{
		// On a lookup failure, the title keeps its previous value and the dialog is still shown.
		e.printStackTrace();
		}
	
// The dialog is modal, so this blocks until the OK button hides it.
instance.setVisible(true);

}


public  AboutDialog (Frame frame, String title) {
	super(frame,title,true);
	}

/********************************************************************
*
*   Method  :   buildLicenseText
*
*  Returns a formatted license data buffer
*/

private String buildLicenseText (Scmd_int scmd)
{
   	    // Any failure fetching the license returns a one-line fallback, which then takes the
   	    // license block's place in the About text.
   	    License_d  licenseData = null;
	    Date theDate  = new Date();
	    StringBuffer sb = new StringBuffer();

	    try {
		licenseData = scmd.getLicenseData();
	    } catch (Exception excp) {
		return "License data unavailable.";
	    }

            sb.append ("License Data\n");
            sb.append ("    Contact: ");
            sb.append (licenseData.cContact).append ("\n");
            sb.append ("    Organization: ");
            sb.append (licenseData.cOrganization).append ("\n");
            sb.append ("    Control: ");
            sb.append (licenseData.cControl).append ("\n");
            sb.append ("    Maximum Users: ");
            // Zero is a sentinel in all three numeric fields: unlimited users, graphs disabled,
            // and no expiration.
            if (licenseData.cMaximumUsers == 0) {
            	sb.append ("UNLIMITED\n");
	    } else {
	    	sb.append (licenseData.cMaximumUsers);
		sb.append ("\n");
	    }
            sb.append ("    Graphs Users: ");
            if (licenseData.cGraphsUsers == 0) {
            	sb.append ("DISABLED\n");
	    } else {
	    	sb.append (licenseData.cGraphsUsers);
		sb.append ("\n");
	    }
            sb.append ("    Expiration: ");
            if (licenseData.cExpirationMillis == 0L) {
            	sb.append ("PERPETUITY");
	    } else {
                // The expiry is in epoch milliseconds and is printed by Date.toString in the
                // default time zone.
                theDate.setTime (licenseData.cExpirationMillis);
                sb.append (theDate.toString());
	    }
        return sb.toString();
}

private void buildContent()

{


Color         	white = Color.white;
Color         	blue = new Color(2, 47, 86 );

JPanel 		panel1 = new JPanel( new GridBagLayout() );

          	panel1.setForeground(white);
          	panel1.setBackground(blue);


GridBagConstraints cons = new GridBagConstraints();


// Show the splash image

URL url = Scm.class.getResource("images/Splash.jpeg");

ImageIcon icon = new ImageIcon( url );
	
JLabel label = new JLabel( icon );

cons.gridx = 0;
cons.gridy = 0;
cons.insets = new Insets( 10, 10, 10, 10 );

panel1.add( label, cons );

// Stays empty when the version is null or the fetch fails, so the text area is blank in those
// cases.
String informations = "";

try 	{

	Scmd_int scmd =(Scmd_int) ScmCompManager.locate(8);

	softwareVersion = scmd.getSoftwareVersion();


	// A null version only reports an error. The dialog is still built and shown.
	if (softwareVersion == null)
		{
		ScmDialog.showError(this,"Software version incomplete. Please contact your vendor.", null);
		}
	else
		{
		// Extract the additional info from the AdditionalInfo variable
		String addninfo = softwareVersion.m_AdditionalInfo;
		// Only the text before the first '@' is shown; without one, the whole text.
		int ind = addninfo.indexOf('@');
		// Without an '@', the whole AdditionalInfo text is shown. The license text is appended
		// last, and its own failures are absorbed inside buildLicenseText.
		informations = new StringBuffer()
		        	.append("Software Version: ")
		        	.append(softwareVersion.m_softwareVerNo)
		        	.append("\nDatabase Version: ")
		        	.append(softwareVersion.m_databaseVerNo)
		        	.append("\nAdditional Info: ")
		        	.append(ind < 0 ? addninfo : addninfo.substring(0, ind))
		        	.append("\n")
		        	.append("Support: ")
		        	.append(softwareVersion.m_SupportMailId)
		        	.append("\n")
				.append ("Telephone:")
				.append (softwareVersion.m_ContactInfo)
				.append ("\n")
				.append (buildLicenseText (scmd)).toString();
		}

	}
	
catch(Exception e)
	{
	// Catches failures from the lookup, the version call and the text formatting alike.
	ScmDialog.showError(this,"Unable to retrieve Version information from the Server.",e);
	
	}


JTextArea tp = new JTextArea(informations);
	
tp.setEditable(false);

tp.setForeground(white);

tp.setBackground(blue);

// Grid rows are 0 for the image, 1 for the text and 2 for the button, all in column 0.
cons.gridy++;

panel1.add( tp, cons );

JButton okButton = new JButton("OK");

okButton.setUI( new MetalButtonUI() );

okButton.setBorder( BorderFactory.createLineBorder( Color.white ) );

okButton.setMinimumSize( new Dimension( 55, 25 ) );

okButton.setMaximumSize( new Dimension( 55, 25 ) );

okButton.setPreferredSize( new Dimension( 55, 25 ) );

okButton.setForeground(white);

okButton.setBackground(blue.brighter());

cons.insets = new Insets( 10, 10, 20, 10 );

cons.gridy++;

panel1.add( okButton, cons );

instance.getContentPane().add(panel1);

Dimension dim = label.getPreferredSize();

// The 20 extra pixels of width match the 10-pixel left and right insets around the image.
instance.setSize((int)dim.getWidth() + 20, (int)dim.getHeight()+ bottomPadding);

okButton.addActionListener( 

	new ActionListener()
	{
	
	public void actionPerformed(ActionEvent ae)
		{
		// Hides rather than disposes, so the same instance and its content are reused by the next
		// showAbout.
		instance.setVisible(false);
		}
	
	});

Dimension screenSize = this.getToolkit().getScreenSize();


// Centres on the screen. This must come after setSize, because getWidth and getHeight feed the
// offset.
setLocation( 	(int) screenSize.getWidth()/2 - getWidth()/2,
		(int) screenSize.getHeight()/2 - getHeight()/2);
	
	
}



public static void main( String argv[] )

{

showAbout();

}

}
