/*
 * Passes the TV activity to UtilsHelper's constructor and adds no state or behavior of its own.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.UtilsHelper;

public class UtilsHelperCustom extends UtilsHelper {
	public UtilsHelperCustom(TvMainActivity main_activity) {
		super(main_activity);
	}
}
