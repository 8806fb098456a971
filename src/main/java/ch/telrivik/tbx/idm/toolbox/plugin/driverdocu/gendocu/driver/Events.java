/*
 * Carries the event settings for one class of a driver: the class name plus Matching, Create,
 * Placement and three Description values, once for the Meta side and once for the Dest side. An
 * instance can be built empty, from thirteen strings, or from a DOM NodeList whose items are read
 * by position. DriverParser reads each instance through the getters to fill one labelled table on
 * the Events List sheet.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.driver;

import org.w3c.dom.NodeList;

public class Events {

	/**
	 * A getter named getClass would clash with the final Object.getClass, so this field is read
	 * and written through getEventClass and setEventClass.
	 */
	private String Class;
	private String MetaCreate;
	private String MetaMatching;
	private String MetaPlacement;
	private String MetaDescriptionCreate;
	private String MetaDescriptionModify;
	private String MetaDescriptionRenameMoveDelete;
	private String DestCreate;
	private String DestMatching;
	private String DestPlacement;
	private String DestDescriptionCreate;
	private String DestDescriptionModify;
	private String DestDescriptionRenameMoveDelete;

	/**
	 * Every field starts as an empty string, so the getters return non-null values until a setter
	 * or the positional constructor stores null.
	 */
	public Events() {
		this.Class = "";
		this.MetaCreate = "";
		this.MetaMatching = "";
		this.MetaPlacement = "";
		this.MetaDescriptionCreate = "";
		this.MetaDescriptionModify = "";
		this.MetaDescriptionRenameMoveDelete = "";

		this.DestCreate = "";
		this.DestMatching = "";
		this.DestPlacement = "";
		this.DestDescriptionCreate = "";
		this.DestDescriptionModify = "";
		this.DestDescriptionRenameMoveDelete = "";

	}

	/**
	 * Parameters come in the order class, Meta Matching, Meta Create, Meta Placement, the three
	 * Meta descriptions, then the same six for Dest. Matching comes before Create here, although
	 * the body assigns Create first.
	 */
	public Events(String Class, String MetaMatching, String MetaCreate, String MetaPlacement,
			String MetaDescriptionCreate, String MetaDescriptionModify, String MetaDescriptionRenameMoveDelete,
			String DestMatching, String DestCreate, String DestPlacement, String DestDescriptionCreate,
			String DestDescriptionModify, String DestDescriptionRenameMoveDelete) {
		this.Class = Class;
		this.MetaCreate = MetaCreate;
		this.MetaMatching = MetaMatching;
		this.MetaPlacement = MetaPlacement;
		this.MetaDescriptionCreate = MetaDescriptionCreate;
		this.MetaDescriptionModify = MetaDescriptionModify;
		this.MetaDescriptionRenameMoveDelete = MetaDescriptionRenameMoveDelete;

		this.DestCreate = DestCreate;
		this.DestMatching = DestMatching;
		this.DestPlacement = DestPlacement;
		this.DestDescriptionCreate = DestDescriptionCreate;
		this.DestDescriptionModify = DestDescriptionModify;
		this.DestDescriptionRenameMoveDelete = DestDescriptionRenameMoveDelete;

	}

	/**
	 * Reads the items by fixed position and needs at least thirteen. Item 0 is the class. Items 1
	 * to 6 are Meta Matching, Create, Placement, and Description Create, Modify and Rename Move
	 * Delete, and items 7 to 12 are the same for Dest. With a shorter list, item returns null and
	 * the getTextContent call throws a NullPointerException.
	 */
	public Events(NodeList nl) {
		this.Class = nl.item(0).getTextContent();
		this.MetaCreate = nl.item(2).getTextContent();
		this.MetaMatching = nl.item(1).getTextContent();
		this.MetaPlacement = nl.item(3).getTextContent();
		this.MetaDescriptionCreate = nl.item(4).getTextContent();
		this.MetaDescriptionModify = nl.item(5).getTextContent();
		this.MetaDescriptionRenameMoveDelete = nl.item(6).getTextContent();

		this.DestCreate = nl.item(8).getTextContent();
		this.DestMatching = nl.item(7).getTextContent();
		this.DestPlacement = nl.item(9).getTextContent();
		this.DestDescriptionCreate = nl.item(10).getTextContent();
		this.DestDescriptionModify = nl.item(11).getTextContent();
		this.DestDescriptionRenameMoveDelete = nl.item(12).getTextContent();

	}

	/**
	 * The returned value fills the Class row of each table on the Events List sheet.
	 */
	public String getEventClass() {
		return this.Class;
	}

	public void setEventClass(String klass) {
		this.Class = klass;
	}

	public String getMetaMatching() {
		return this.MetaMatching;
	}

	public void setMetaMatching(String value) {
		this.MetaMatching = value;
	}

	public String getMetaCreate() {
		return this.MetaCreate;
	}

	public void setMetaCreate(String value) {
		this.MetaCreate = value;
	}

	public String getMetaPlacement() {
		return this.MetaPlacement;
	}

	public void setMetaPlacement(String value) {
		this.MetaPlacement = value;
	}

	public String getMetaDescriptionCreate() {
		return this.MetaDescriptionCreate;
	}

	public void setMetaDescriptionCreate(String value) {
		this.MetaDescriptionCreate = value;
	}

	public String getMetaDescriptionModify() {
		return this.MetaDescriptionModify;
	}

	public void setMetaDescriptionModify(String value) {
		this.MetaDescriptionModify = value;
	}

	public String getMetaDescriptionRenameMoveDelete() {
		return this.MetaDescriptionRenameMoveDelete;
	}

	public void setMetaDescriptionRenameMoveDelete(String value) {
		this.MetaDescriptionRenameMoveDelete = value;
	}

	// Dest

	public String getDestMatching() {
		return this.DestMatching;
	}

	public void setDestMatching(String value) {
		this.DestMatching = value;
	}

	public String getDestCreate() {
		return this.DestCreate;
	}

	public void setDestCreate(String value) {
		this.DestCreate = value;
	}

	public String getDestPlacement() {
		return this.DestPlacement;
	}

	public void setDestPlacement(String value) {
		this.DestPlacement = value;
	}

	public String getDestDescriptionCreate() {
		return this.DestDescriptionCreate;
	}

	public void setDestDescriptionCreate(String value) {
		this.DestDescriptionCreate = value;
	}

	public String getDestDescriptionModify() {
		return this.DestDescriptionModify;
	}

	public void setDestDescriptionModify(String value) {
		this.DestDescriptionModify = value;
	}

	public String getDestDescriptionRenameMoveDelete() {
		return this.DestDescriptionRenameMoveDelete;
	}

	public void setDestDescriptionRenameMoveDelete(String value) {
		this.DestDescriptionRenameMoveDelete = value;
	}

}
