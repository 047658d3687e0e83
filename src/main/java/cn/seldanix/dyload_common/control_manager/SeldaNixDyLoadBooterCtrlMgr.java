package cn.seldanix.dyload_common.control_manager;

/**
 * Holds the control-channel processor of the dyload booter (handed in by the booter when it hosts this core; null when started standalone).
 */
public class SeldaNixDyLoadBooterCtrlMgr {
	private static ControlManagerProcessor sProcessor = null;

	public static synchronized void setProcessor(ControlManagerProcessor processor) {
		sProcessor = processor;
	}

	public static synchronized ControlManagerProcessor getProcessor() {
		return sProcessor;
	}
}
