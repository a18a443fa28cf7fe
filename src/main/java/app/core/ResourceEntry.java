/*
 * Holds a resource's name, path, MIME type, label, kind, tag, category, description and count;
 * every field is final and set once in the constructor.
 */
package app.core;

/**
 * An immutable data class holding the given values.
 * 
 */
public class ResourceEntry {

	public final String	category;

	public final String	description;

	public final String	 name;

	public final String	 path;

	public final String	 mimeType;

	public final String	label;

	public final ResourceKind source;

	public final String	tag;

	public final int count;
	/**
	 * Create a resource entry with all fields.
	 */
	public ResourceEntry(	String name, String path, String mimeType, String label, ResourceKind source, String tag,
								String category, String description, int count) {
		super();

		// The parameter order differs from the field declaration order, so callers must follow the
		// parameter list.
		this.name = name;
		
		this.path = path;
		this.mimeType = mimeType;
		this.label = label;
		this.source = source;
		this.tag = tag;
		this.category = category;
		this.description = description;
		this.count = count;
	}

	

}
