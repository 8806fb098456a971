/*
 * Holds one schema object class: its flags, containment, superclasses, naming and mandatory and
 * optional attribute name sets, plus GUID, description and name. Static helpers turn schema flag
 * text into enumClassFlags constant names and turn constants into display labels.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

import java.util.Set;

public class ObjClass {

    /**
     * Each set is stored exactly as passed to its setter and starts out null.
     */
    private Set<enumClassFlags> Flags;

    private Set<String> ContainedBy;
    private Set<String> SubClassOf;
    private Set<String> NamedBy;
    private Set<String> MustContain;
    private Set<String> MayContain;
    private String GUID;
    private String Description;
    private String Name;

    public static enum enumClassFlags {

        DS_CONTAINER_CLASS,
        DS_EFFECTIVE_CLASS,
        DS_NONREMOVABLE_CLASS,
        DS_AUXILIARY_CLASS,
        DS_AMBIGUOUS_CONTAINMENT,
        DS_AMBIGUOUS_NAMING,
        ABSTRACT,
        STRUCTURAL
    }

    public String getGUID() {
        return GUID;
    }

    public void setGUID(String g) {
        GUID = g;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public Set<enumClassFlags> getFlags() {
        return Flags;
    }

    public void setFlags(Set<enumClassFlags> flags) {
        Flags = flags;
    }

    public Set<String> getContainedBy() {
        return ContainedBy;
    }

    public void setContainedBy(Set<String> containedBy) {
        ContainedBy = containedBy;
    }

    public Set<String> getSubClassOf() {
        return SubClassOf;
    }

    public void setSubClassOf(Set<String> superClass) {
        SubClassOf = superClass;
    }

    public Set<String> getNamedBy() {
        return NamedBy;
    }

    public void setNamedBy(Set<String> n) {
        NamedBy = n;
    }

    public Set<String> getMustContain() {
        return MustContain;
    }

    public void setMustContain(Set<String> mustContain) {
        MustContain = mustContain;
    }

    public Set<String> getMayContain() {
        return MayContain;
    }

    public void setMayContain(Set<String> mayContain) {
        MayContain = mayContain;
    }

    /**
     * All eight constants have a label, so "Unknown Flag" is reached only by constants added
     * later; a null argument throws in the switch.
     */
    public static String getClassFlag(enumClassFlags cf) {
        switch (cf) {
            case DS_CONTAINER_CLASS:
                return "Container";
            case DS_AUXILIARY_CLASS:
                return "Auxilary Class";
            case DS_EFFECTIVE_CLASS:
                return "Effective Class";
            case DS_NONREMOVABLE_CLASS:
                return "Non Removeable";
            case DS_AMBIGUOUS_NAMING:
                return "Ambiguous Nameing";
            case DS_AMBIGUOUS_CONTAINMENT:
                return "Ambiguous Containment";
            case ABSTRACT:
                return "Abstract Class";
            case STRUCTURAL:
                return "Structural Class";
            default:
                return "Unknown Flag";
        }
    }

    /**
     * Accepts both enum-style names and schema keywords, so "AUXILIARY" and "DS_AUXILIARY_CLASS"
     * both give "DS_AUXILIARY_CLASS". DS_AMBIGUOUS_CONTAINMENT and DS_AMBIGUOUS_NAMING are never
     * returned, and any other input gives "".
     */
    public static String getMatchedFlag(String flagToMatch) {
        if (flagToMatch.equals("DS_CONTAINER_CLASS")) {
            return "DS_CONTAINER_CLASS";
        } else if (flagToMatch.equals("DS_AUXILIARY_CLASS") | flagToMatch.equals("AUXILIARY")) {
            return "DS_AUXILIARY_CLASS";
        } else if (flagToMatch.equals("ABSTRACT")) {
            return "ABSTRACT";
        } else if (flagToMatch.equals("STRUCTURAL")) {
            return "STRUCTURAL";
        } else if (flagToMatch.equals("DS_EFFECTIVE_CLASS")) {
            return "DS_EFFECTIVE_CLASS";
        } else if (flagToMatch.equals("X-NDS_NONREMOVABLE") || flagToMatch.equals("DS_NONREMOVABLE_CLASS")) {
            return "DS_NONREMOVABLE_CLASS";
        } else {
            return "";
        }
    }

}
