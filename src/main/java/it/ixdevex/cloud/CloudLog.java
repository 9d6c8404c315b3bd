package it.ixdevex.cloud;

import android.util.Log;

public class CloudLog {
	private static final String TAG = "IxdeVex_TICloud/";

	/**
	 * o must not be null. Its simple class name is appended to TAG, e.g.
	 * IxdeVex_TICloud/CloudSession.
	 */
	public static void d(Object o, String text) {
		Log.d(TAG + o.getClass().getSimpleName(), text);
	}

	public static void d(Object o, String text, Throwable t) {
		Log.d(TAG + o.getClass().getSimpleName(), text, t);
	}

}
