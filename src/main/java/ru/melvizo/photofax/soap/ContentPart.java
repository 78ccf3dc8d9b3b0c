/*
 * Builds a MIME body part for multipart/related SOAP messages. Each part gets a random Content-ID
 * plus its own Content-Type and transfer-encoding headers, and no Content-Disposition. The ID is
 * exposed through Identifiable so the SOAP body can refer to it.
 */
package ru.melvizo.photofax.soap;

import java.util.UUID;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ContentBody;

public class ContentPart extends FormBodyPart implements Identifiable {

	/** Unique content id. */
	private String contentId;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            - name part.
	 * @param body
	 *            - content body.
	 */
	public ContentPart(String name, ContentBody body) {
		super(name, body);
		generateContentId(body);
	}

	/**
	 * Left empty, so no Content-Disposition header is written.
	 */
	@Override
	protected void generateContentDisp(final ContentBody body) {
		// do nothing
	}

	/**
	 * Generate unique id.
	 * 
	 * @param body
	 *            - content body.
	 */
	protected void generateContentId(final ContentBody body) {
		// The ID is a random UUID with a fixed domain suffix; the header wraps it in angle
		// brackets, while getContentId returns it bare.
		contentId = String.format("%s_android@content.example", UUID.randomUUID()
				.toString());
		addField("Content-ID", "<" + contentId + ">");
	}

	@Override
	protected void generateContentType(final ContentBody body) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append(body.getMimeType());
		// The charset parameter is added only when the body reports one.
		if (body.getCharset() != null) {
			buffer.append("; charset=");
			buffer.append(body.getCharset());
		}
		addField("Content-Type", buffer.toString());
	}

	@Override
	protected void generateTransferEncoding(final ContentBody body) {
		addField("Content-Transfer-Encoding", body.getTransferEncoding());
	}

	@Override
	public String getContentId() {
		return contentId;
	}

}
