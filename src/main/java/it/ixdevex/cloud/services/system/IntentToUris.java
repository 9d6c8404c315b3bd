/*
 * Collects the stream URIs shared to the app by an Intent: the list extra for
 * ACTION_SEND_MULTIPLE, otherwise a one-element list whose element is null when the extra is
 * absent.
 */
package it.ixdevex.cloud.services.system;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class IntentToUris {
	private Intent intent;
	public IntentToUris(Intent intent) {
		this.intent = intent;
	}
	
	public List<Uri> uris() {
		if(intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))
			return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		else {
			List<Uri> uris = new ArrayList<Uri>();
			uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
			return uris;
		}
	}
}
