/*
 * Holds one widget's phone number, a database id, a last-touch time and a map from click count (1
 * to NB_CLIC_MAX) to the action to run. The map is turned into a flat string and back by
 * getSerializedActionMap and getActionMap. The nested ClicAction enum links each action to the
 * integer code used in that string and to a label string resource.
 */
package com.tordavik.clickcontact.object;

import com.tordavik.clickcontactlite.R;

import java.util.HashMap;
import java.util.Map;

public class WidgetInfo {
	
	private static final String MAP_ENTRY_SEPARATOR = ";";
	private static final String MAP_SET_SEPARATOR = "/";
	
	public static final int NB_CLIC_MAX = 3;
	
	private long id;
	private int widgetId;
	private String phoneNumber;
	private Map<Integer, ClicAction> actionMap;
	private long lastTouchDate;
	
	public WidgetInfo(int widgetId, String phoneNumber) {
		super();
		this.widgetId = widgetId;
		this.phoneNumber = phoneNumber;

		actionMap = new HashMap<Integer, ClicAction>();
		// Counts 1, 2 and 3 take values()[0..2], giving call, SMS and configure, so
		// CLIC_ACTION_NONE is never a default; NB_CLIC_MAX above the number of constants would
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 1 ; i <= NB_CLIC_MAX ; i++) {
			actionMap.put(i, ClicAction.values()[i-1]);
		}
	}

	public WidgetInfo(int widgetId, String phoneNumber, Map<Integer, ClicAction> actionMap) {
		super();
		this.widgetId = widgetId;
		this.phoneNumber = phoneNumber;
		// Keeps the caller's map reference itself, so later changes the caller makes to that map
		// show up here.
		this.actionMap = actionMap;
	}
	
	public static String getSerializedActionMap(Map<Integer, ClicAction> actionMap) {
		String actionMapString = "";
		for (Map.Entry<Integer, ClicAction> entry : actionMap.entrySet()) {
			// Each entry becomes "count;code/", using the enum's stored code rather than its
			// ordinal, e.g. count 2 mapped to SMS gives "2;2/".
			actionMapString += entry.getKey() + MAP_ENTRY_SEPARATOR + entry.getValue().getValue() + MAP_SET_SEPARATOR;
		}
		// Strips the final "/" so entries are only separated; an empty map yields "".
		if (actionMapString.length() > 0) {
			actionMapString = actionMapString.substring(0, actionMapString.length() - MAP_SET_SEPARATOR.length());
		}
		return actionMapString;
	}
	
	public static Map<Integer, ClicAction> getActionMap(String actionMapString) {
		Map<Integer, ClicAction> actionMap = new HashMap<Integer, ClicAction>();
		// Expects at least one "count;code" entry: an empty string splits to one empty element and
		// Integer.valueOf("") throws NumberFormatException.
		String[] mapEntryStringArray = actionMapString.split(MAP_SET_SEPARATOR);
		for (String mapEntryString : mapEntryStringArray) {
			String[] entryArray = mapEntryString.split(MAP_ENTRY_SEPARATOR);
			// A code with no matching constant stores null as that count's action.
			actionMap.put(Integer.valueOf(entryArray[0]), ClicAction.getClicAction(Integer.valueOf(entryArray[1])));
		}
		return actionMap;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getWidgetId() {
		return widgetId;
	}


	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}


	public String getPhoneNumber() {
		return phoneNumber;
	}


	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}


	public Map<Integer, ClicAction> getActionMap() {
		return actionMap;
	}


	public void setActionMap(Map<Integer, ClicAction> actionMap) {
		this.actionMap = actionMap;
	}


	public long getLastTouchDate() {
		return lastTouchDate;
	}


	public void setLastTouchDate(long lastTouchDate) {
		this.lastTouchDate = lastTouchDate;
	}
	

	/**
	 * The value field, not the declaration order, is what gets persisted, so reordering constants
	 * is harmless but changing a value breaks stored strings.
	 */
	public enum ClicAction {
		CLIC_ACTION_CALL(1, R.string.preferences_widget_action_call),
		CLIC_ACTION_SMS(2, R.string.preferences_widget_action_sms),
		CLIC_ACTION_CONFIGURE(3, R.string.preferences_widget_action_configure),
		CLIC_ACTION_NONE(4, R.string.preferences_widget_action_none);
		
		private int value;
		private int clicActionStringRes;
		
		private ClicAction(int value, int clicActionStringRes) {
			this.value = value;
			this.clicActionStringRes = clicActionStringRes;
		}
		
		/**
		 * Linear scan over the constants; returns null when no constant has the given code.
		 */
		public static ClicAction getClicAction(int value) {
			ClicAction clicAction = null;
			
			for (ClicAction itemClicAction : values()) {
				if (itemClicAction.value == value) {
					clicAction = itemClicAction;
					break;
				}
			}
			
			return clicAction;
		}
		
		public int getValue() {
			return this.value;
		}
		
		public int getClicActionStringRes() {
			return clicActionStringRes;
		}
		
	}

}
