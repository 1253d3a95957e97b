/*
 * Tests RunnableFactory: each Runnable it makes calls a target method with arguments taken from an
 * array of Providers. The shared log collects every call's output in order, and word lets a test
 * change what the providers return between runs.
 */
package mirevel.asm;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.inject.Provider;

import org.junit.Test;

public class RunnableFactoryTest {

	static final StringBuilder log = new StringBuilder();

	static String word;

	public static void record(String s, Integer n) {
		log.append(s).append(n).append(' ');
	}

	public static void seven(String a, int b, long c, String d, char e, String f, double g) {
		log.append(a).append(b).append(c).append(d).append(e).append(f).append(g);
	}

	public static class Recorder {
		public void record(String s, Integer n) {
			log.append('#').append(s).append(n).append(' ');
		}
	}

	@Test
	public void runCallsTheMethodWithTheProvidersCurrentValues() throws Exception {
		log.setLength(0);
		RunnableFactory factory = new RunnableFactory(getClass().getClassLoader());
		// The providers are read on each run, not when the Runnable is created, since word is
		// still null at this point and the first run still logs a1.
		Provider[] providers = { () -> word, () -> word.length() };
		Method record = ASMExtensions.method(getClass(), "record");
		Runnable fromStatic = factory.createStatic(record, providers);
		word = "a";
		fromStatic.run();
		word = "bcd";
		fromStatic.run();
		// The instance variant calls Recorder, whose # prefix marks its output, and it sees the
		// current word, bcd.
		factory.createInstance(ASMExtensions.method(Recorder.class, "record"), new Recorder(), providers).run();
		// The dumped class is named runnable.dumped and its constructor takes the Provider array;
		// casting to Object passes the array as a single argument instead of spreading it as
		// varargs.
		Class<?> dumped = factory.defineClass(RunnableFactory.dumpMethod("runnable.dumped", record));
		word = "ef";
		((Runnable) dumped.getConstructor(Provider[].class).newInstance((Object) providers)).run();
		assertEquals("a1 bcd3 #bcd3 ef2 ", log.toString());
	}

	@Test
	public void runUnboxesPrimitivesAndReachesTheSeventhArgument() throws Exception {
		log.setLength(0);
		// Each provider returns a boxed value; the expected text shows that the int, long, char
		// and double parameters get the unboxed values and that g, the seventh argument, still
		// gets 0.5.
		Provider[] providers = { () -> "a", () -> 1, () -> 2L, () -> "d", () -> 'e', () -> "f", () -> 0.5 };
		new RunnableFactory(getClass().getClassLoader()).createStatic(ASMExtensions.method(getClass(), "seven"), providers).run();
		assertEquals("a12def0.5", log.toString());
	}
}
