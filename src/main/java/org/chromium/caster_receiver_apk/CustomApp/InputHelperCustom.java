package org.chromium.caster_receiver_apk.CustomApp;

import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Input: the remote-control key dispatcher, and the "type on your phone" hint that the phone IME
 * receiver shows and hides.
 */
public class InputHelperCustom extends TvMainActivity.ModulesHelper {
	public InputHelperCustom(TvMainActivity main_activity) {
		super(main_activity);
		putModule(new KeyboardDispatcher(main_activity));

		ImeView ime_view = new ImeView(main_activity, main_activity.getRootLayout());
		putModule(ime_view);
		putModule(new ImeReceiverPin(main_activity.getActualActivity(), ime_view));
	}
}
