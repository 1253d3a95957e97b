package mirevel;

/**
 * Represents a location in some source file.
 * 
 */
public final class Location {
	private final String source;
	private final int lineNumber;

	public Location(String source, int lineNumber) {
		this.source = source;
		this.lineNumber = lineNumber;
	}
	
	public String getSource() {
		return source;
	}
	
	public int getLineNumber() {
		return lineNumber;
	}
	
	/**
	 * The source part is left out when source is null, so the text is then only the line number,
	 * e.g. "Location [lineNumber=3]".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Location [");
		if (source != null) {
			builder.append("source=");
			builder.append(source);
			builder.append(", ");
		}
		builder.append("lineNumber=");
		builder.append(lineNumber);
		builder.append("]");
		return builder.toString();
	}
}
