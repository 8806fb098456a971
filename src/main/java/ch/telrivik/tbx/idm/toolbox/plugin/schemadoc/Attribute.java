/*
 * Holds one directory-schema attribute: its syntax, flag set, lower and upper bounds, description,
 * GUID and set of names. Static helpers turn schema text into enum constant names, and enum
 * constants into display labels. A value such as a syntax identifier passes through
 * getMatchedSyntax, then enumSyntax.valueOf, and is shown with getAttrType. Flags take the same
 * path through getMatchedAttrFlag and getAttrFlag. Apart from that shared enum naming, the
 * instance state and the static helpers do not depend on each other.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

import java.util.HashSet;
import java.util.Set;

public class Attribute {

    /**
     * Stays null until setSyntax is called, and isSyntaxString treats null as not a string.
     */
    private enumSyntax Syntax;
    private Set<enumAttrFlags> Flags;

    /**
     * Both bounds are boxed and may be null; nothing here requires Lower to be at most Upper.
     */
    private Integer Lower;
    private Long Upper;

    private String Description;
    private String AttributeGUID;
    /**
     * No set is created for this field here, so addName and addNames write into whatever set
     * setNames supplied and need setNames to have run first.
     */
    private Set<String> Names;

    /**
     * The constant names are exactly the strings getMatchedSyntax returns, so its result can be
     * passed to valueOf unchanged.
     */
    public static enum enumSyntax {
        SYN_CI_STRING,
        SYN_CE_STRING,
        SYN_PO_ADDRESS,
        SYN_EMAIL_ADDRESS,
        SYN_TIME,
        SYN_INTEGER,
        SYN_BOOLEAN,
        SYN_DIST_NAME,
        SYN_OCTET_STRING,
        SYN_TEL_NUMBER,
        SYN_FAX_NUMBER,
        SYN_COUNTER,
        SYN_PATH,
        SYN_NU_STRING,
        SYN_INTERVAL,
        SYN_NET_ADDRESS,
        SYN_STREAM,
        SYN_PR_STRING,
        SYN_CI_LIST,
        SYN_OBJECT_ACL,
        SYN_HOLD,
        SYN_CLASS_NAME,
        SYN_REPLICA_POINTER,
        SYN_BACK_LINK,
        SYN_TYPED_NAME,
        SYN_TIMESTAMP,
        SYN_OCTET_LIST,
        SYN_UNKNOWN
    }

    /**
     * Constant names match the strings from getMatchedAttrFlag; getAttrFlag gives each one a
     * two-letter code.
     */
    public static enum enumAttrFlags {
        DS_SINGLE_VALUED_ATTR,
        DS_SYNC_IMMEDIATE,
        DS_STRING_ATTR,
        DS_NONREMOVABLE_ATTR,
        DS_PUBLIC_READ,
        DS_SIZED_ATTR,
        DS_WRITE_MANAGED,
        DS_SERVER_READ,
        DS_HIDDEN_ATTR,
        DS_READ_FILTERED,
        DS_PER_REPLICA
    }

    public Set<String> getNames() {
        return Names;
    }

    /**
     * Names are added in array order, and repeated names collapse to one entry because Names is a
     * Set.
     */
    public void addNames(String[] names) {
        for (int i = 0; i < names.length; i++) {
            Names.add(names[i]);
        }
    }

    public void addName(String name) {
        Names.add(name);
    }

    public void setNames(Set<String> n) {
        Names = n;
    }

    /**
     * Matching is exact and case-sensitive, so "SINGLE-VALUE" gives "DS_SINGLE_VALUED_ATTR" but
     * "single-value" gives "". Only eight constants can come back: DS_SYNC_IMMEDIATE,
     * DS_STRING_ATTR and DS_SIZED_ATTR are never returned. A null argument throws on the first
     * equals call.
     */
    public static String getMatchedAttrFlag(String foundFlag) {
        if (foundFlag.equals("SINGLE-VALUE")) {
            return "DS_SINGLE_VALUED_ATTR";
        } else if (foundFlag.equals("X-NDS_NONREMOVABLE")) {
            return "DS_NONREMOVABLE_ATTR";
        } else if (foundFlag.equals("X-NDS_PUBLIC_READ")) {
            return "DS_PUBLIC_READ";
        } else if (foundFlag.equals("X-NDS_NAME_VALUE_ACCESS")) {
            return "DS_WRITE_MANAGED";
        } else if (foundFlag.equals("X-NDS_SERVER_READ")) {
            return "DS_SERVER_READ";
        } else if (foundFlag.equals("X-NDS_HIDDEN")) {
            return "DS_HIDDEN_ATTR";
        } else if (foundFlag.equals("X-NDS_READ_FILTERED")) {
            return "DS_READ_FILTERED";
        } else if (foundFlag.equals("X-NDS_NEVER_SYNC")) {
            return "DS_PER_REPLICA";
        } else {

            // The empty string matches no constant, so a caller must check for it before calling
            // enumAttrFlags.valueOf, which would throw on it.
            return "";
        }
    }

    /**
     * Every one of the eleven constants has its own case, so "??" comes back only if constants are
     * added later; a null argument throws NullPointerException in the switch.
     */
    public static String getAttrFlag(enumAttrFlags af) {
        switch (af) {
            case DS_HIDDEN_ATTR:
                return "HI";
            case DS_NONREMOVABLE_ATTR:
                return "NR";
            case DS_PUBLIC_READ:
                return "PU";
            case DS_READ_FILTERED:
                return "RF";
            case DS_SERVER_READ:
                return "SR";
            case DS_SINGLE_VALUED_ATTR:
                return "SV";
            case DS_SIZED_ATTR:
                return "SI";
            case DS_STRING_ATTR:
                return "ST";
            case DS_SYNC_IMMEDIATE:
                return "SY";
            case DS_WRITE_MANAGED:
                return "MA";
            case DS_PER_REPLICA:
                return "NS";
            default:
                return "??";
        }
    }

    /**
     * Compares the whole string exactly against 26 fixed identifiers and returns the matching
     * enumSyntax constant name. SYN_INTERVAL and SYN_HOLD are never produced, and any other input,
     * including one with extra spaces, returns "".
     */
    public static String getMatchedSyntax(String syntax) {
        if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.7")) {
            return "SYN_BOOLEAN";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.26")) {
            return "SYN_CE_STRING";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.15")) {
            return "SYN_CI_STRING";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.44")) {
            return "SYN_PR_STRING";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.6")) {
            return "SYN_CI_LIST";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.22")) {
            return "SYN_COUNTER";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.12")) {
            return "SYN_DIST_NAME";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.22")) {
            return "SYN_FAX_NUMBER";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.27")) {
            return "SYN_INTEGER";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.12")) {
            return "SYN_NET_ADDRESS";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.36")) {
            return "SYN_NU_STRING";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.17")) {
            return "SYN_OBJECT_ACL";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.40")) {
            return "SYN_OCTET_STRING";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.15")) {
            return "SYN_PATH";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.41")) {
            return "SYN_PO_ADDRESS";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.5")) {
            return "SYN_STREAM";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.50")) {
            return "SYN_TEL_NUMBER";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.24")) {
            return "SYN_TIME";
        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.38")) {
            return "SYN_CLASS_NAME";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.16")) {
            return "SYN_REPLICA_POINTER";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.25")) {
            return "SYN_TYPED_NAME";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.0")) {
            return "SYN_UNKNOWN";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.19")) {
            return "SYN_TIMESTAMP";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.23")) {
            return "SYN_BACK_LINK";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.13")) {
            return "SYN_OCTET_LIST";
        } else if (syntax.equals("2.16.840.1.113719.1.1.5.1.14")) {
            return "SYN_EMAIL_ADDRESS";
        }
        return "";
    }

    /**
     * All 28 syntax constants have a case, so the "??" default is reached only by constants added
     * later. A null argument throws in the switch.
     */
    public static String getAttrType(enumSyntax at) {
        switch (at) {
            case SYN_BOOLEAN:
                return "Boolean";
            case SYN_CE_STRING:
                return "CE String";
            case SYN_CI_STRING:
                return "CI String";
            case SYN_CI_LIST:
                return "CI List";
            case SYN_COUNTER:
                return "Counter";
            case SYN_DIST_NAME:
                return "DN";
            case SYN_EMAIL_ADDRESS:
                return "eMail";
            case SYN_FAX_NUMBER:
                return "FaxNr";
            case SYN_INTEGER:
                return "Integer";
            case SYN_INTERVAL:
                return "Interval";
            case SYN_NET_ADDRESS:
                return "Net-Address";
            case SYN_NU_STRING:
                return "Numeric String";
            case SYN_OBJECT_ACL:
                return "NDS ACL";
            case SYN_OCTET_STRING:
                return "Octet String";
            case SYN_PATH:
                return "Tag-Name-String";
            case SYN_PO_ADDRESS:
                return "Postal Adsress";
            case SYN_PR_STRING:
                return "Printable String";
            case SYN_STREAM:
                return "Stream";
            case SYN_TEL_NUMBER:
                return "TelNr";
            case SYN_TIME:
                return "Time";
            case SYN_BACK_LINK:
                return "BackLink";
            case SYN_CLASS_NAME:
                return "Classname";
            case SYN_REPLICA_POINTER:
                return "Replica Pointer";
            case SYN_TYPED_NAME:
                return "Typed Name";
            case SYN_HOLD:
                return "Hold";
            case SYN_TIMESTAMP:
                return "Timestamp";
            case SYN_OCTET_LIST:
                return "Octet List";
            case SYN_UNKNOWN:
                return "Unknown";
            default:
                return "??";
        }
    }

    public enumSyntax getSyntax() {
        return Syntax;
    }

    /**
     * Only the two case-aware string syntaxes, printable strings and telephone numbers count as
     * strings; every other syntax, and a null syntax, gives false.
     */
    public boolean isSyntaxString() {
        if (Syntax != null) {
            switch (Syntax) {
                case SYN_CE_STRING:
                case SYN_CI_STRING:
                case SYN_PR_STRING:
                case SYN_TEL_NUMBER:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    public void setSyntax(enumSyntax s) {
        Syntax = s;
    }

    public Set<enumAttrFlags> getFlags() {
        return Flags;
    }

    /**
     * Keeps the caller's set itself, so later changes to that set show through getFlags.
     */
    public void setFlags(HashSet<enumAttrFlags> f) {
        Flags = f;
    }

    public Integer getLower() {
        return Lower;
    }

    public void setLower(Integer lower) {
        Lower = lower;
    }

    public Long getUpper() {
        return Upper;
    }

    public void setUpper(Long upper) {
        Upper = upper;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getAttributeGUID() {
        return AttributeGUID;
    }

    public void setAttributeGUID(String attributeGUID) {
        AttributeGUID = attributeGUID;
    }

}
