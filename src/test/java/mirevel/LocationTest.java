/*
 * Checks how a Location prints itself: the source shows only when it is non-null, and the line
 * number shows in both cases.
 */
package mirevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationTest {

	@Test
	public void sourceIsLeftOutWhenNull() {
		assertEquals("Location [source=A.java, lineNumber=3]", new Location("A.java", 3).toString());
		assertEquals("Location [lineNumber=4]", new Location(null, 4).toString());
	}
}
