/*
 * Holds the data of one main-menu entry as plain mutable fields: a title, a link, an image, two
 * descriptions, a module id, a key string, an expiry value and a validity flag. The full
 * constructor sets all of them at once, while the empty one leaves them for the setters to fill.
 */
package ch.telrivik.tbx.idm.toolbox;

/**
 * One entry of the main menu: a plug-in page or a default page.
 */
public class MenuEntry
{
	private String sTitle;
	private String sUrl;
	private String sImage;
	private String sShortDesc;
	private String sLongDesc;
	private String sModuleID;
	private String sKeyCrypt;
	private long lValidTill;
	private boolean bValid;

	/**
	 * Leaves every String null, lValidTill at 0 and bValid false until the setters run.
	 */
	public MenuEntry()
	{
	}

	public MenuEntry(String sTitle, String sUrl, String sImage, String sShortDesc, String sLongDesc, String sModuleID, String sKeyCrypt, long lValidTill, boolean bValid)
	{
		this.sTitle = sTitle;
		this.sUrl = sUrl;
		this.sImage = sImage;
		this.sShortDesc = sShortDesc;
		this.sLongDesc = sLongDesc;
		this.sModuleID = sModuleID;
		this.sKeyCrypt = sKeyCrypt;
		this.lValidTill = lValidTill;
		this.bValid = bValid;
	}

	public String getTitle() { return sTitle; }

	public void setTitle(String sTitle) { this.sTitle = sTitle; }

	public String getUrl() { return sUrl; }

	public void setUrl(String sUrl) { this.sUrl = sUrl; }

	public String getImage() { return sImage; }

	public void setImage(String sImage) { this.sImage = sImage; }

	public String getShortDescr() { return sShortDesc; }

	public void setShortDesc(String sShortDesc) { this.sShortDesc = sShortDesc; }

	public String getLongDesc() { return sLongDesc; }

	public void setLongDesc(String sLongDesc) { this.sLongDesc = sLongDesc; }

	public String getModuleID() { return sModuleID; }

	public void setModuleID(String sModuleID) { this.sModuleID = sModuleID; }

	public void setsKeyCrypt(String sKeyCrypt) { this.sKeyCrypt = sKeyCrypt; }

	public void setlValidTill(long lValidTill) { this.lValidTill = lValidTill; }

	/**
	 * Returns the stored flag as it was set; it is not worked out from lValidTill.
	 */
	public boolean isValid() { return bValid; }

	public void setValid(boolean bValid) { this.bValid = bValid; }
}
