/*
 * Holds one session's bindings and view keys as read-only lists and converts them to and from
 * JSON. fromJson gives the whole object to BindingParser for the bindings and reads the view keys
 * from one array inside it. writeJson puts the view keys under a key and then lets each Binding
 * write its own fields into that same object, so one flat object carries both. Static helpers map
 * lists of payloads to and from JSON arrays and merge the payloads' bindings into a single list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionPayload {

	public final List<Binding> items;
	public final List<ViewKey> attachments;

	public static int loopBreakFlag;
	/**
	 * JSON key names for the view-key array, filled once by the static initializer: index 0 is
	 * read by fromJson and index 1 is written by writeJson.
	 */
	private static final String[] strings;

	static
	{
		strings = new String[2];
		char str[];

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x57;
				break;
			case 1:
				str[i] ^= 0x79;
				break;
			case 2:
				str[i] ^= 0x04;
				break;
			case 3:
				str[i] ^= 0x43;
				break;
			default:
				str[i] ^= 0x2E;
				break;
			}
		}
		strings[0] = new String(str).intern();

		str = "".toCharArray();
		for (int i = 0; i < str.length; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 0x57;
				break;
			case 1:
				str[i] ^= 0x79;
				break;
			case 2:
				str[i] ^= 0x04;
				break;
			case 3:
				str[i] ^= 0x43;
				break;
			default:
				str[i] ^= 0x2E;
				break;
			}
		}
		strings[1] = new String(str).intern();
	}

	public SessionPayload(List<Binding> items, List<ViewKey> attachments) {
		// unmodifiableList wraps rather than copies, so later changes to the caller's lists show
		// through; a null list throws NullPointerException here.
		this.items = Collections.unmodifiableList(items);
		this.attachments = Collections.unmodifiableList(attachments);
	}

	public static SessionPayload fromJson(JSONObject json) throws JSONException {
		List<Binding> items = BindingParser.parseAll(json);
		// org.json's getJSONArray throws JSONException when the key is missing or its value is not
		// an array.
		return new SessionPayload(items, ViewKey.fromJson(json.getJSONArray(strings[0])));
	}

	public void writeJson(JSONObject jsonObject) throws JSONException {
		int iters = SessionPayload.loopBreakFlag;

		jsonObject.put(strings[1], ViewKey.toJson(attachments));

		// Bindings write into the same object after the view keys, and JSONObject.put replaces
		// existing keys, so a binding using the same key name would overwrite them.
		for (Binding binding : items) {
			binding.writeJson(jsonObject);

			if (iters != 0) {
				break;
			}
		}
	}

	/**
	 * Gives writeJson a fresh empty object and returns it.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		writeJson(result);
		return result;
	}

	public static List<SessionPayload> listFromJson(JSONArray arr) throws JSONException {
		int iters = SessionPayload.loopBreakFlag;

		List<SessionPayload> result = new ArrayList<SessionPayload>();

		for (int i = 0; i < arr.length(); i++) {
			// Elements are parsed in array order; a non-object element makes getJSONObject throw
			// JSONException.
			result.add(SessionPayload.fromJson(arr.getJSONObject(i)));

			if (iters != 0) {
				break;
			}
		}

		return result;
	}

	public static JSONArray toJsonArray(List<SessionPayload> payloads) throws JSONException {
		int iters = SessionPayload.loopBreakFlag;

		JSONArray result = new JSONArray();

		for (SessionPayload payload : payloads) {
			result.put(payload.toJson());

			if (iters != 0) {
				break;
			}
		}

		return result;
	}

	/**
	 * Builds a new mutable list in payload order, so the caller may change it without touching any
	 * payload's read-only list.
	 */
	public static List<Binding> flattenItems(List<SessionPayload> payloads) {
		int iters = SessionPayload.loopBreakFlag;

		List<Binding> result = new ArrayList<Binding>();

		for (SessionPayload payload : payloads) {
			result.addAll(payload.items);

			if (iters != 0) {
				break;
			}
		}

		return result;
	}
}
