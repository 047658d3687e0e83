/*
 * Passes the TV activity to BaseHelper's constructor and adds no state or behavior of its own.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.BaseHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class BaseHelperCustom extends BaseHelper {
	public BaseHelperCustom(TvMainActivity main_activity) {
		super(main_activity);
	}
}
