package it.ixdevex.cloud.services.dav;

import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.OperationAbortedException;

/**
 * Implementazione di {@code FileTransferStatus} che non interrompe mai l'operazione
 */
public class NeverAbort implements FileSystem.FileTransferStatus{

	/**
	 * Progress is ignored and checkAborted never throws, so a transfer always runs to the end.
	 */
	@Override
	public void onBytesWritten(long bytesWritten, long totalBytes) {
	}

	@Override
	public void checkAborted() throws OperationAbortedException { }
}
