/*
 * Writes a multipart/related body through HttpMultipart as an HttpEntity, and its Content-Type
 * names the first part as the root through the start parameter. Parts must implement Identifiable
 * because the root is referred to by content ID. The content length is cached and recomputed only
 * after a part is added. When a listener is set, writeTo reports progress through
 * ProgressOutputStream.
 */
package ru.melvizo.photofax.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity {

	/**
	 * Alphabet for generated boundaries.
	 */
	private static final char[] BOUNDARY_CHARS = ("-_1234567890abcdefghijklmnop" +
			"qrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();
	/** Multipart form. */
	private final HttpMultipart multipart;
	/**
	 * Replaced when the first part is added, because the start parameter can only be filled in
	 * once a part exists.
	 */
	protected Header contentTypeHeader;
	/** Form entity content length. */
	private long cachedLength;
	/** Force to recalculate entity content length. */
	private volatile boolean dirty;
	/** Progress listener. */
	private ProgressOutputStream.ProgressListener progressListener;
	private final Charset charset;
	private final String boundary;

	public MultipartEntity(final HttpMultipartMode mode, final String boundary,
			final Charset charset) {
		// A null boundary is replaced by a random one.
		if (boundary == null) {
			this.boundary = generateBoundary();
		} else {
			this.boundary = boundary;
		}
		final HttpMultipartMode multipartMode = mode == null ? HttpMultipartMode.STRICT
				: mode;
		this.charset = charset;
		// The multipart is built before the header because buildContentType reads its part list.
		this.multipart = new HttpMultipart("related", charset, this.boundary,
				multipartMode);
		this.contentTypeHeader = new BasicHeader("Content-Type",
				buildContentType(this.boundary, charset));
		this.dirty = true;
	}

	public MultipartEntity(final HttpMultipartMode mode) {
		this(mode, null, null);
	}

	public MultipartEntity() {
		this(HttpMultipartMode.STRICT, null, null);
	}

	public void setProgressListener(
			final ProgressOutputStream.ProgressListener listener) {
		progressListener = listener;
	}

	protected String buildContentType(final String boundary,
			final Charset charset) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("multipart/related; boundary=");
		buffer.append(boundary);
		if (charset != null) {
			buffer.append("; charset=");
			buffer.append(charset.name());
        }
        // The start value is the first part's bare ID from getContentId, without angle brackets;
        // with no parts the parameter is omitted.
        if(multipart.getBodyParts().size() > 0) {
            buffer.append("; start=\"");
            buffer.append(((Identifiable)multipart.getBodyParts().get(0)).getContentId());
            buffer.append("\"");
        }
		return buffer.toString();
	}

	protected String generateBoundary() {
		StringBuilder buffer = new StringBuilder();
		Random rand = new Random();
		// nextInt(11) yields 0 to 10, so boundaries are 30 to 40 characters long.
		int count = rand.nextInt(11) + 30; // a random size from 30 to 40
		for (int i = 0; i < count; i++) {
			buffer.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
		}
		return buffer.toString();
	}

	public void addPart(final FormBodyPart bodyPart) {
		// Parts are rejected up front because buildContentType casts the first part to
		// Identifiable.
		if (!(bodyPart instanceof Identifiable)) {
			throw new IllegalArgumentException(
					"body part should implemnts UniqueId interface");
		}
		this.multipart.addBodyPart(bodyPart);
		this.dirty = true;
		// Only the first part changes the header; later parts leave start pointing at the first
		// one.
		if (multipart.getBodyParts().size() == 1) {
			this.contentTypeHeader = new BasicHeader("Content-Type",
					buildContentType(boundary, charset));
		}
	}

	public boolean isRepeatable() {
		for (final FormBodyPart part : this.multipart.getBodyParts()) {
			final ContentBody body = part.getBody();
			// A negative length marks a body of unknown size, which makes the whole entity
			// non-repeatable and so also chunked and streaming.
			if (body.getContentLength() < 0) {
				return false;
			}
		}
		return true;
	}

	public boolean isChunked() {
		return !isRepeatable();
	}

	public boolean isStreaming() {
		return !isRepeatable();
	}

	public long getContentLength() {
		// The value from HttpMultipart is kept until the next addPart marks it dirty.
		if (this.dirty) {
			this.cachedLength = this.multipart.getTotalLength();
			this.dirty = false;
		}
		return this.cachedLength;
	}

	public Header getContentType() {
		return contentTypeHeader;
	}

	public Header getContentEncoding() {
		return null;
	}

	public void consumeContent() throws IOException,
			UnsupportedOperationException {
		// A non-streaming entity has nothing to release, so the call returns quietly.
		if (isStreaming()) {
			throw new UnsupportedOperationException(
					"Streaming entity does not implement #consumeContent()");
		}
	}

	public InputStream getContent() throws IOException,
			UnsupportedOperationException {
		throw new UnsupportedOperationException(
				"Multipart form entity does not implement #getContent()");
	}

	public void writeTo(final OutputStream outstream) throws IOException {
		// The total passed to the progress stream is computed fresh from the multipart, not taken
		// from the cache.
		if (progressListener != null) {
			final ProgressOutputStream progressOut = new ProgressOutputStream(
					outstream);
			progressOut.setListener(progressListener);
			progressOut.setTotalLength(this.multipart.getTotalLength());
			this.multipart.writeTo(progressOut);
		} else {
			this.multipart.writeTo(outstream);
		}
	}

}
