/*
 * Wraps an output stream and counts the bytes passing through it. After each write it gives an
 * optional listener the chunk size, the running total and the total length set beforehand, which
 * is 0 if never set.
 */
package ru.melvizo.photofax.soap;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

	public static interface ProgressListener{
		void onBytesTransfer(int bytesTransfered, long totalCount, long totalLength);
	}

	private final OutputStream out;
	private long bytesWritten = 0;
	private long totalLength;
	private ProgressListener listener;

	public ProgressOutputStream(final OutputStream out) {
		assert out != null;
		this.out = out;
	}

	public void setTotalLength(long length){
		totalLength = length;
	}
	
	public void setListener(ProgressListener l){
		listener = l;
	}

	@Override
	public void write(final int b) throws IOException {
		// The counter is advanced before delegating, so the listener always sees the total
		// including this chunk.
		bytesWritten ++;
		out.write(b);
		if (listener != null){
			listener.onBytesTransfer(1, bytesWritten, totalLength);
		}
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		bytesWritten += len;
		out.write(b, off, len);
		if (listener != null){
			listener.onBytesTransfer(len, bytesWritten, totalLength);
		}
	}

	@Override
	public void write(final byte[] b) throws IOException {
		// OutputStream's default array write calls the offset version; overriding it to call out
		// directly keeps an array write counted and reported once.
		bytesWritten += b.length;
		out.write(b);
		if (listener != null){
			listener.onBytesTransfer(b.length, bytesWritten, totalLength);
		}
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

}
