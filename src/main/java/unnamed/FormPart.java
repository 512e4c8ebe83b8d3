package unnamed;

/**
 * One part of a response or an upload: its name, content type, file name (the content id that
 * cid: URLs name) and bytes.
 */
public final class FormPart {
	public String name;
	public String contentType;
	public String fileName;
	public byte[] data;

	public FormPart(String name, String contentType, String fileName, byte[] data) {
		this.name = name;
		this.contentType = contentType;
		this.fileName = fileName;
		this.data = data;
	}
}
