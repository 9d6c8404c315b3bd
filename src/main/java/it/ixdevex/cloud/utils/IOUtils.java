/*
 * Copies an input stream to an output stream in 8192-byte chunks, checking the FileTransferStatus
 * for an abort before each chunk and reporting the running byte total to it. Both streams are
 * closed when the copy ends, however it ends. The two-argument form runs the same loop with a
 * NeverAbort status and no known size.
 */
package it.ixdevex.cloud.utils;

import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.OperationAbortedException;
import it.ixdevex.cloud.services.dav.NeverAbort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
  
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		try {
			// A maxSize of -1 is only passed on to onBytesWritten; the loop never uses it as a
			// limit.
			copy(in, out, -1, new NeverAbort());
		} catch (OperationAbortedException e) {
		}
	}
	
    public static void copy(InputStream in, OutputStream out, long maxSize, FileSystem.FileTransferStatus status) 
    		throws IOException, OperationAbortedException
    {
    	long size = 0;

    	try {
    	
            byte[] buffer = new byte[BUFFER_SIZE];
    		
	        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
	        	
	        	// An abort throws before the chunk is counted or written, so that chunk never
	        	// reaches out.
	        	status.checkAborted();
	        	size += n;
	        	// Reports the cumulative total before writing, e.g. 16384 after two full 8192-byte
	        	// reads.
	        	status.onBytesWritten(size, maxSize);
	            out.write(buffer, 0, n);
	        }
	        
    	} finally {
    	
	        // Both streams are closed even on failure, or when closing the other one fails; the
	        // caller must not use them afterwards.
	        try {
	        	in.close();
	        	// Flush precedes close so buffered bytes are written before out is released.
	        	out.flush();
	        } finally {
	        	out.close();
	        }
    	}
    }
	
	private static final int BUFFER_SIZE = 8192;
}
