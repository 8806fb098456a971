package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.driver;

import org.w3c.dom.NodeList;

public class Attribute {
	
	private String Klasse=null;
	private String Attribute=null;
	private String Mapping=null;
	private Integer _2NDS=null;
	private Integer _2APP=null;
	private String Example=null;
	private String Notes=null;
	private String PubEvents=null;
	private String SubEvents=null;

    private String XMLnormalize (String instr){
		String out=instr;
		out=out.replaceAll("\\n", "");
		out = out.replaceAll("\\t", "");
		return out;
	}
	
	/**
	 * Builds one attribute row from its "col" cells in fixed order: class, attribute, mapping,
	 * count to NDS, publisher events, subscriber events, count to application, example, notes; a
	 * row with fewer than nine cells makes item() return null and fails.
	 */
	public Attribute (NodeList nl) {
		Klasse = nl.item(0).getTextContent();
		// Only the attribute name is trimmed, because getAttributes matches rows to classes by the
		// class cell, not by this one.
		Attribute = nl.item(1).getTextContent().trim();
		Mapping = nl.item(2).getTextContent();
		// A cell that is not an integer leaves _2NDS null rather than zero, so callers must allow
		// null here.
		try{
		_2NDS = Integer.parseInt(nl.item(3).getTextContent());
		}catch(Exception e){}
		PubEvents = nl.item(4).getTextContent();
		SubEvents = nl.item(5).getTextContent();
		// Same as above: an unparsable value leaves _2APP null.
		try{
		_2APP = Integer.parseInt(nl.item(6).getTextContent());
		}catch(Exception e){}
		Example = nl.item(7).getTextContent();
		Notes = nl.item(8).getTextContent();
	}
	/**
	 * Empty attribute with zero counts and empty strings, so filter and mapping code can fill only
	 * the fields they know.
	 */
	public Attribute () {
		Klasse = "";
		Attribute = "";
		Mapping = "";
		_2NDS = 0;
		_2APP = 0;
		Example = "";
		Notes = "";
		PubEvents = "";
		SubEvents = "";
	}
	/**
	 * @return the attribute
	 */
	public String getAttribute() {
		return Attribute;
	}
	/**
	 * @param Attribute the Attribute to set
	 */
	public void setAttribute(String Attribute) {
		this.Attribute = Attribute;
	}
	/**
	 * @return the mapping
	 */
	public String getMapping() {
		return Mapping;
	}
	/**
	 * @param Mapping the Mapping to set
	 */
	public void setMapping(String Mapping) {
		this.Mapping = Mapping;
	}
	/**
	 * @return the _2NDS
	 */
	public Integer get_2NDS() {
		return _2NDS;
	}
	/**
	 * @param _2nds the _2NDS to set
	 */
	public void set_2NDS(Integer _2nds) {
		_2NDS = _2nds;
	}
	/**
	 * @return the _2APP
	 */
	public Integer get_2APP() {
		return _2APP;
	}
	/**
	 * @param _2app the _2APP to set
	 */
	public void set_2APP(Integer _2app) {
		_2APP = _2app;
	}
	/**
	 * @return the example
	 */
	public String getExample() {
		return Example;
	}
	/**
	 * @param Example the Example to set
	 */
	public void setExample(String Example) {
		this.Example = Example;
	}
	/**
	 * @return the notes
	 */
	public String getNotes() {
		return Notes;
	}
	/**
	 * @param Notes the Notes to set
	 */
	public void setNotes(String Notes) {
		this.Notes = Notes;
	}
	/**
	 * @return the pubEvents
	 */
	public String getPubEvents() {
		return PubEvents;
	}
	/**
	 * @param PubEvents the PubEvents to set
	 */
	public void setPubEvents(String PubEvents) {
		this.PubEvents = PubEvents;
	}
	/**
	 * @return the subEvents
	 */
	public String getSubEvents() {
		return SubEvents;
	}
	/**
	 * @param SubEvents the SubEvents to set
	 */
	public void setSubEvents(String SubEvents) {
		this.SubEvents = SubEvents;
	}
	/**
	 * @return the klasse
	 */
	public String getKlasse() {
		return Klasse;
	}
	/**
	 * @param Klasse the Klasse to set
	 */
	public void setKlasse(String Klasse) {
		this.Klasse = Klasse;
	}
	
} //end Attribute
