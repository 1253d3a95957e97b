/*
 * Gathers the class names listed for one extension point: load asks this class's loader for every
 * resource at that path, reads each one line by line, and keeps the trimmed, non-blank lines. The
 * resulting fixed list is then only handed out through its iterator.
 */
package mirevel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * The class names listed for an extension point in every META-INF/extensions/&lt;name&gt; resource
 * on the class path, one to a line, blank lines skipped, in the order listed.
 */
public class ExtentionLoader implements Iterable<String> {
	private final List<String> names;

	private ExtentionLoader(List<String> names) {
		this.names = names;
	}

	public static ExtentionLoader load(String name) {
		List<String> names = new ArrayList<String>();
		try {
			// getResources returns each resource with this path across the whole class path, so
			// lists from several jars add up; when none is found the loader is simply empty.
			Enumeration<URL> resources = ExtentionLoader.class.getClassLoader()
					.getResources("META-INF/extensions/" + name);
			while (resources.hasMoreElements()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						resources.nextElement().openStream(), StandardCharsets.UTF_8));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Trimming makes a line of spaces count as blank and strips whitespace
						// around each name.
						line = line.trim();
						if (line.length() > 0) {
							names.add(line);
						}
					}
				} finally {
					// Closing in finally releases the stream even when reading fails part way.
					reader.close();
				}
			}
		} catch (IOException e) {
			// The IOException is rethrown unchanged without being declared, so callers of load
			// need no throws clause.
			throw Exceptions.sneakyThrow(e);
		}
		return new ExtentionLoader(names);
	}

	public Iterator<String> iterator() {
		return names.iterator();
	}
}
