/*
 * Helpers for the scripts of the directory cloner. A script sees attrname, attrvalues (a list of
 * the attribute's values) and entry (the whole entry as JSON text), and sets result to a string:
 * one value, or a JSON array of values. Example: result = lowerCaseAll(attrvalues);
 */

/* The values of a list as a JavaScript array of strings */
function valuesOf(list) {
    var out = [];
    for (var i = 0; i < list.size(); i++) {
        out.push(String(list.get(i)));
    }
    return out;
}

/* All values in lower case, as a result */
function lowerCaseAll(list) {
    return JSON.stringify(valuesOf(list).map(function (v) { return v.toLowerCase(); }));
}

/* The values of another attribute of the entry, as a JavaScript array of strings */
function entryValues(json, name) {
    var attrs = JSON.parse(json).LDAPObject.attributes;
    var entries = [].concat(attrs[0] ? attrs[0].entry : attrs.entry);
    for (var i = 0; i < entries.length; i++) {
        if (String(entries[i].string).toLowerCase() === name.toLowerCase()) {
            return [].concat(entries[i].list[0].string).map(String);
        }
    }
    return [];
}
