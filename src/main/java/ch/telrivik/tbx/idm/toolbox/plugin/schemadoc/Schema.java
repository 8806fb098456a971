/*
 * Collects a parsed schema as two maps, object classes and attributes, each keyed by a string and
 * created empty so it can be filled without a setter call.
 */
package ch.telrivik.tbx.idm.toolbox.plugin.schemadoc;

import java.util.HashMap;
import java.util.Map;

public class Schema {

    public Map<String, ObjClass> getClasses() {
        return classes;
    }

    /**
     * Replaces the map reference itself, so the caller's map becomes the live one.
     */
    public void setClasses(Map<String, ObjClass> classes) {
        this.classes = classes;
    }

    public Map<String, Attribute> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Attribute> attrs) {
        this.attrs = attrs;
    }

    private Map<String, ObjClass> classes = new HashMap<String, ObjClass>();
    private Map<String, Attribute> attrs = new HashMap<String, Attribute>();

}
