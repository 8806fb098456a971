/*
 * Holds one class entry of a driver: the class, the class shown as Dest Class, filter,
 * association, two placements, notes, and a list of Attribute objects. DriverParser uses it for
 * the documented classes and also for the mapping and filter classes it checks against them,
 * matching by getKlasse ignoring case.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.driverdocu.gendocu.driver;

import java.util.ArrayList;

public class Klasse {

	private String Klasse;
	private String Subklasse;
	private String Filter;
	private String Association;
	private String Placement;
	private String DestPlacement;
	private String Notes;
	/**
	 * Initialised at declaration, so both constructors start with an empty list, and getAttribute
	 * is non-null unless setAttribute is given null.
	 */
	private ArrayList<Attribute> Attribute = new ArrayList<Attribute>();
	
	/**
	 * All strings start empty rather than null. The Attribute list is already set by its field
	 * initialiser.
	 */
	public Klasse() {
		this.Association = "";
		this.Klasse = "";
		this.Filter = "";
		this.Placement = "";
		this.DestPlacement = "";
		this.Notes = "";
		this.Subklasse = "";
	}
	
	/**
	 * The argument order matches the rows of the class table in DriverParser: Meta Class, Dest
	 * Class, Filter, Association, Meta Placement, Dest Placement, Notes.
	 */
	public Klasse(String klasse, String Subklasse, String Filter, String assocation, String placement, String DestPlacement, String notes) {
		this.Klasse = klasse;
		this.Association = assocation;
		this.Filter = Filter;
		this.Placement = placement;
		this.DestPlacement = DestPlacement;
		this.Notes = notes;
		this.Subklasse = Subklasse;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so adding to the result changes this class's
	 * attributes directly.
	 */
	public ArrayList<Attribute> getAttribute() {
		return Attribute;
	}
	
	public void setAttribute(ArrayList<Attribute> attribute) {
		this.Attribute = attribute;
	}

	public String getKlasse() {
		return this.Klasse;
	}
	
	public void setKlasse(String klasse) {
		this.Klasse = klasse;
	}

	public String getSubklasse() {
		return this.Subklasse;
	}
	
	public void setSubklasse(String SubKlasse) {
		this.Subklasse = SubKlasse;
	}

	public String getFilter() {
		return this.Filter;
	}
	
	public void setFilter(String klasse) {
		this.Filter = klasse;
	}

	public String getAssociation() {
		return this.Association;
	}

	public void setAssociation(String Association) {
		this.Association = Association;
	}

	public String getPlacement() {
		return Placement;
	}

	public void setPlacement(String Placement) {
		this.Placement = Placement;
	}
	
	public String getDestPlacement() {
		return DestPlacement;
	}

	public void setDestPlacement(String Placement) {
		this.DestPlacement = Placement;
	}
	
	public String getNotes() {
		return Notes;
	}

	public void setNotes(String Notes) {
		this.Notes = Notes;
	}

}
