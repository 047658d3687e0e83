package cn.seldanix.dyload_common.control_manager;

/**
 * Holds the control-channel processor of this core (set by the core itself once its activity is created).
 */
public class SeldaNixCoreCtrlMgr {
	private static ControlManagerProcessor sProcessor = null;

	public static synchronized void setProcessor(ControlManagerProcessor processor) {
		sProcessor = processor;
	}

	public static synchronized ControlManagerProcessor getProcessor() {
		return sProcessor;
	}
}
