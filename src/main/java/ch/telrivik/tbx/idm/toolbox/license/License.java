/*
 * Serializable record of a license's name, key, expiry text and trial flag, which LicenseManager
 * encodes and decodes.
 */
package ch.telrivik.tbx.idm.toolbox.license;

import java.io.Serializable;

public class License implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String sLicenseName = "";
	public String sLicenseKey = "";
	public String sValidTo = "";
	public boolean bTrial = true;
}
