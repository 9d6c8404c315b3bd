/*
 * Saves and restores the display status of a task as JSON, keyed by class name. Only
 * TaskNotification is restored, and every other class name yields null. toJSON still records the
 * class name for any status.
 */
package it.ixdevex.cloud.domain;

import android.content.Context;

import it.ixdevex.cloud.activities.DisplayStatus;
import it.ixdevex.cloud.activities.home.TaskNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayStatusFromJSON<A, B, C, D> {

	public DisplayStatus<A, B, C, D> from(JSONObject jsonObject, Context context) throws JSONException {
		String className = jsonObject.getString("className");
		DisplayStatus<A, B, C, D> displayStatus = null;
		if(!TaskNotification.class.getName().equals(className)) {
			// other types are not restored
		} else {
			// Rebuilds the notification from its file count and operation name. An operation name
			// that is not in TaskNotification.Operation makes valueOf throw
			// IllegalArgumentException.
			displayStatus = (DisplayStatus<A, B, C, D>) new TaskNotification(
					jsonObject.getInt("numberOfFiles"),
					TaskNotification.Operation.valueOf(
							jsonObject.getString("operationType")),
							context
					);
		}
		return displayStatus;
	}

	public JSONObject toJSON(DisplayStatus<Object, CopyTaskResult, TaskNotification.CloudNotification, FileTask> displayStatus)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("className", displayStatus.getClass().getName());
		// Only TaskNotification writes its own fields. For a round trip these must include
		// numberOfFiles and operationType, which from() reads back.
		if(displayStatus instanceof TaskNotification) {
			((TaskNotification) displayStatus).writeTo(jsonObject);
		}
		return jsonObject;
	}

}
