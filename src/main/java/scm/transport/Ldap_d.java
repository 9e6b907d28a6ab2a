package scm.transport;

import java.io.Serializable;
import java.util.Vector;

/** ------------------------------------------------------------------------
File:        Ldap_d
Description: Contains the LDAP information which is used to construct 
             the Ldap object 
------------------------------------------------------------------------ **/

public class Ldap_d
implements Serializable
{
    // Instance variables
    public String   cServerAddress;
    public String   cServerPort;
    public String   cAlias;
    public String   cSearchBase;
    public String   cLdapDN;
    public String   cLdapUPN;
    public Vector   cAlternateDNs;
    public String   cDNMapping;
    public String   cUidMapping;
    public String   cUPNMapping;
    public String   cNameMapping;
    public String   cPhoneMapping;
    public String   cEMailMapping;
    public String   cLocationMapping;
    public String   cLdapLogin;
    public String   cLdapPwd;
    public boolean  cLdapSSL;
    public boolean  cUseNameAsUU;
    public boolean  cUseLocForDN;

    /** ------------------------------------------------------------------------
    Function:  Ldap_d (CONSTRUCTOR)
    Arguments: Server address, port, alias setting, search base, distinguished
               name, user principal name, all attribute mappings, SSL setting,
               name-as-UU and location-for-DN flags
    Returns:   JAVA creates instance and returns reference to the instance 
    Description: Constructs the Ldap object for this type of server 
    ------------------------------------------------------------------------ **/
    public Ldap_d( String aServerAddress, String aServerPort, String aAlias,
                   String aSearchBase, String aDN, String aUPN, String aDNMap,
                   String aUidMap, String aUPNMap, String aNameMap, String aPhoneMap, 
                   String aEMailMap, String aLocMap, boolean anSSLFlag,
                   boolean useNameAsUU, boolean useLocForDN )
    {
        cServerAddress = aServerAddress;
        cServerPort    = aServerPort;
        cAlias         = aAlias;
        cSearchBase    = aSearchBase;
        cLdapDN        = aDN;
        cLdapUPN       = aUPN;
        cDNMapping     = aDNMap;
        cUidMapping    = aUidMap;
        cUPNMapping    = aUPNMap;
        cNameMapping   = aNameMap;
        cPhoneMapping  = aPhoneMap;
        cEMailMapping  = aEMailMap;
        cLocationMapping = aLocMap;
        // The constructor takes no credentials, so login and password start as null and are only
        // ever set by direct assignment to these public fields.
        cLdapLogin     = null;
        cLdapPwd       = null;
        cLdapSSL       = anSSLFlag;
        // The alternate DN list stays null until the first addAlternateDN call, so any reader of
        // cAlternateDNs must handle null, as toString does.
        cAlternateDNs  = null;
        cUseNameAsUU   = useNameAsUU;
        cUseLocForDN   = useLocForDN;
    }

    /** ------------------------------------------------------------------------
    Function:  addAlternateDN()
    Arguments: alternate DN
    Returns:   none
    Description: Add an alternate DN to the list.
    ------------------------------------------------------------------------ **/
    public void addAlternateDN( String anAltDN )
    {
        // The list is created on first use, so an object with no alternates keeps a null list,
        // which toString reports as empty.
        if( cAlternateDNs == null )
        {
            cAlternateDNs = new Vector();
        }
        // Entries are appended as given, with no check for null or duplicates; insertion order is
        // the index toString prints.
        cAlternateDNs.add( anAltDN );
    }

    /** ------------------------------------------------------------------------
    Function:  toString()
    Arguments: none
    Returns:   string for this object 
    Description: Constructs a string representation of the object
    ------------------------------------------------------------------------ **/
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        // String concatenation turns a null field into the text null inside the quotes, so unset
        // fields still print.
        result.append( "Server Address      = \"" + cServerAddress + "\"\n");
        result.append( "Server Port         = \"" + cServerPort + "\"\n" );
        result.append( "Use Aliases         = \"" + cAlias + "\"\n" );
        result.append( "Search base         = \"" + cSearchBase + "\"\n" );
        result.append( "Distinguished name  = \"" + cLdapDN + "\"\n" );
        result.append( "User principal name = \"" + cLdapUPN + "\"\n" );
        result.append( "DN Mapping          = \"" + cDNMapping + "\"\n" );
        result.append( "UPN Mapping         = \"" + cUPNMapping + "\"\n" );
        result.append( "UID Mapping         = \"" + cUidMapping + "\"\n" );
        result.append( "Name Mapping        = \"" + cNameMapping + "\"\n" );
        result.append( "Phone Mapping       = \"" + cPhoneMapping + "\"\n" );
        result.append( "EMail Mapping       = \"" + cEMailMapping + "\"\n" );
        result.append( "Location Mapping    = \"" + cLocationMapping + "\"\n" );
        result.append( "Use SSL             = \"" + cLdapSSL + "\"\n" );
        result.append( "Use name as UU      = \"" + cUseNameAsUU + "\"\n" );
        result.append( "Use loc for DN      = \"" + cUseLocForDN + "\"\n" );
        // A list that exists but holds no entries prints no alternate DN lines at all, rather than
        // this message.
        if( cAlternateDNs==null ) {
            result.append( "Alternate DN list is empty\n" );
        } else {
            for( int i=0; i<cAlternateDNs.size(); i++ ) {
                result.append( "Alternate DN [" + i + "]    = \"" + cAlternateDNs.get( i ) + "\"\n" );
            }
        }

        return result.toString();
    }
}
