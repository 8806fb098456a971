/*
 * Base type for event callbacks; subclasses override callHook, whose default does nothing.
 */
package ch.telrivik.tbx.idm.toolbox.event;

public abstract class Hook {

	public void callHook(String sHookName, Object obj) {
	}

}
