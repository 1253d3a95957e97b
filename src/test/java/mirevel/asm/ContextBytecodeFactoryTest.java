/*
 * Checks that with a ContextBytecodeFactory the generated Counter fills count's parameters with
 * the shared Context instances instead of arguments of next.
 */
package mirevel.asm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContextBytecodeFactoryTest {

	public interface Counter {
		int next();
	}

	public static class Tens {
		public int count;
	}

	public static class Ones {
		public int count;
	}

	public static int count(Tens tens, Ones ones) {
		return ++tens.count * 10 + ++ones.count;
	}

	@Test
	public void parametersAreTheContextsInstances() throws Exception {
		InterfaceFactory factory = new InterfaceFactory(new ClassNameGen("gen"));
		factory.addInterface(Counter.class);
		factory.addBytecodeFactory(Counter.class, new ContextBytecodeFactory(Counter.class));
		Counter counter = factory.createStatic(Counter.class, ASMExtensions.method(getClass(), "count"));
		// next has no arguments, yet count gets a Tens and a Ones, and the same two objects come
		// back each time: the first call gives 1*10+1 = 11, the second 2*10+2 = 22.
		assertEquals(11, counter.next());
		assertEquals(22, counter.next());
	}
}
