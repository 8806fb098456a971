/*
 * Helpers for the scripts of the object modifier. A script sees attrname, attrvalues (the LDAP
 * attribute, or null when the entry has none) and entry (the whole entry as JSON text), and sets
 * result to a string: one value, or a JSON array of values. Example: result = upperCaseAll(attrvalues);
 */

/* The values of an LDAP attribute, or of the list that the cloner hands on, as a JavaScript array of strings */
function attributeValues(attribute) {
    return attribute == null ? [] : attribute.getStringValueArray ? Java.from(attribute.getStringValueArray()).map(String) : valuesOf(attribute);
}

/* All values in upper case, as a result */
function upperCaseAll(attribute) {
    return JSON.stringify(attributeValues(attribute).map(function (v) { return v.toUpperCase(); }));
}
