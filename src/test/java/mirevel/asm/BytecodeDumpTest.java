/*
 * Checks that BytecodeDump.defineClass puts the class into the loader it is given, here a fresh
 * anonymous ClassLoader, under the name taken from the class node.
 */
package mirevel.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BytecodeDumpTest {

	@Test
	public void definesTheClassInTheGivenLoader() {
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
		};
		Class<?> c = BytecodeDump.defineClass(loader, ASMExtensions.toByteArray(ASMExtensions.newClassNode("gen.Dumped")));
		assertEquals("gen.Dumped", c.getName());
		assertSame(loader, c.getClassLoader());
	}
}
