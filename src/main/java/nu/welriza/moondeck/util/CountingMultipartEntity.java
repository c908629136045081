/*
 * Wraps an Apache HttpMime multipart entity so that a listener hears the running byte total while
 * the body is written. writeTo hands the parent entity a counting stream around the real one. That
 * stream forwards each write to the real stream, adds its size to a total, then calls the listener
 * with the total.
 */
package nu.welriza.moondeck.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CountingMultipartEntity extends MultipartEntity {

	public static interface ProgressListener {
		void transferred(long t);
	}

	private final ProgressListener listener;

	public CountingMultipartEntity(final ProgressListener l) {
		super();
		listener = l;
	}

	public CountingMultipartEntity(final HttpMultipartMode mode, final ProgressListener l) {
		super(mode);
		listener = l;
	}

	public CountingMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset, final ProgressListener l) {
		super(mode, boundary, charset);
		listener = l;
	}


	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// The listener must be non-null, because the counting stream calls it on every write.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		/**
		 * Overriding the three-argument write also covers write(byte[]), which FilterOutputStream
		 * routes here. It also avoids the byte-by-byte default. The listener gets the cumulative
		 * count, not len: writes of 100 then 50 bytes report 100 then 150.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		public void write(int b) throws IOException {
		    out.write(b);
		    this.transferred++;
		    this.listener.transferred(this.transferred);
		}
	}
}
