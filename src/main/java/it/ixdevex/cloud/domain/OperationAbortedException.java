/*
 * Checked exception signalling that a running file operation was stopped, optionally with a
 * message.
 */
package it.ixdevex.cloud.domain;

public class OperationAbortedException extends Exception {
	private static final long serialVersionUID = 1974799803383977796L;

	public OperationAbortedException(String message) {
		super(message);
	}

	public OperationAbortedException() {
	}
}
