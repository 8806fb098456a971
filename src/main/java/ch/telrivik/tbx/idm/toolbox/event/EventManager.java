/*
 * Keeps one process-wide registry of hooks keyed by event name, with names kept sorted. Callers
 * register Hook objects under a name, and callHook hands a name and an object to every hook under
 * that name in registration order. getInstance creates the single manager lazily. close drops the
 * map and the instance, so the next getInstance starts empty.
 */
package ch.telrivik.tbx.idm.toolbox.event;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class EventManager {
	private TreeMap<String, ArrayList<Hook>> oListOfHooks = null;
	private static EventManager instance = null;

	private static final boolean bDebug = true;

	public static EventManager getInstance() {
		if (instance == null) {
			instance = new EventManager();
		}

		return instance;
	}

	private EventManager() {
		// initialisieren unsere Hooks
		oListOfHooks = new TreeMap<String, ArrayList<Hook>>();
	}

	/**
	 * Counts names, including names whose list became empty through removeHook, since keys are
	 * never deleted.
	 */
	public int getHookCount() {
		return oListOfHooks.size();
	}

	public void registerHook(String sHookName, Hook oHook) {
		if (bDebug)
			System.out.println("Add a register to a Hook:" + sHookName);

		if (!oListOfHooks.containsKey(sHookName)) {
			oListOfHooks.put(sHookName, new ArrayList<Hook>());
		}

		// No duplicate check: a hook added twice under one name is called twice.
		oListOfHooks.get(sHookName).add(oHook);

	}

	public void removeHook(String sHookName, Hook oHook) {
		if (bDebug)
			System.out.println("Remove a register from Hook:" + sHookName);
		// ArrayList.remove drops only the first occurrence of a hook added more than once.
		if (oListOfHooks.containsKey(sHookName) && oListOfHooks.get(sHookName).contains(oHook))
			oListOfHooks.get(sHookName).remove(oHook);
	}

	public void callHook(String sHookName, Object oObj) {
		if (bDebug)
			System.out.println("Hook called:" + sHookName);

		if (oListOfHooks.containsKey(sHookName)) {
			// Iterating over an array copy lets a hook register or remove hooks for this name
			// during the call without disturbing the loop.
			for (Hook hook : oListOfHooks.get(sHookName).toArray(new Hook[0])) {
				hook.callHook(sHookName, oObj);
			}
		}
	}

	public int getRegisterCount() {
		int iCount = 0;
		for (ArrayList<Hook> oHook : oListOfHooks.values())
			iCount += oHook.size();
		return iCount;
	}

	public void close() {
		for (@SuppressWarnings("rawtypes")
		Map.Entry oEntry : oListOfHooks.entrySet())
			oEntry.setValue(null);
		oListOfHooks = null;
		instance = null;
	}

}
