/*
 * A single static helper over Runtime's heap figures. The class holds no state.
 */
package it.ixdevex.cloud.utils;

public class Memory {
	/**
	 * Bytes the heap can still grow by before reaching the VM limit.
	 */
	public static long remainingMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}
}
