package cn.seldanix.dyload_common.control_manager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One end of the control channel between the launcher, the booter and this core. A query returns
 * 0 on success and puts its answer into the given object under "retval"; any other value means
 * the processor cannot answer it. A command carries optional parameters and has no answer.
 */
public abstract class ControlManagerProcessor {
	public static final String KEY_RETVAL = "retval";

	public abstract int postQuery(int query_code, JSONObject in_out);

	public abstract void postCommand(int command_code, JSONObject params);

	/**
	 * Copies the elements in order, e.g. {5000, 10000} gives [5000,10000]; null gives [].
	 */
	public static JSONArray convArrayToJSONArray(Object[] array) {
		JSONArray json_array = new JSONArray();
		if (array != null) {
			for (Object item : array) {
				json_array.put(item);
			}
		}
		return json_array;
	}
}
