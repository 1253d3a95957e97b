/*
 * Tests how InterfaceFactory implements IntOp: forwarding to a static and to an instance method,
 * replacing how the target's arguments are loaded through a custom BytecodeFactory, and defining a
 * class from a class file. factory() builds a fresh factory for each test and registers IntOp
 * before any create call.
 */
package mirevel.asm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.tree.ClassNode;

public class InterfaceFactoryTest {

	public interface IntOp {
		int apply(int a, int b);
	}

	public static int subtract(int a, int b) {
		return a - b;
	}

	public static class Scaler {
		private final int factor;

		public Scaler(int factor) {
			this.factor = factor;
		}

		public int scale(int a, int b) {
			return factor * (a + b);
		}
	}

	/**
	 * The static target is looked up from its class and name alone.
	 */
	private final Method subtract = ASMExtensions.method(getClass(), "subtract");

	private InterfaceFactory factory() {
		InterfaceFactory factory = new InterfaceFactory(new ClassNameGen("gen"));
		factory.addInterface(IntOp.class);
		return factory;
	}

	@Test
	public void forwardsToStaticAndInstanceMethods() throws Exception {
		InterfaceFactory factory = factory();
		IntOp minus = factory.createStatic(IntOp.class, subtract);
		assertEquals(5, minus.apply(7, 2));
		IntOp scale = factory.createInstance(IntOp.class, ASMExtensions.method(Scaler.class, "scale"), new Scaler(3));
		// The generated object forwards to the bound Scaler(3), giving 3 * (4 + 5) = 27.
		assertEquals(27, scale.apply(4, 5));
	}

	@Test
	public void paramProcedureFeedsTheTarget() throws Exception {
		InterfaceFactory factory = factory();
		// The procedure decides what subtract receives: the constant 100 and then argument 1. So
		// apply(1, 50) calls subtract(100, 50), which is 50, and the first argument is never used.
		factory.addBytecodeFactory(IntOp.class, new BytecodeFactory(IntOp.class, (GeneratorAdapter mg, Type[] types) -> {
			mg.push(100);
			mg.loadArg(1);
		}));
		assertEquals(50, factory.createStatic(IntOp.class, subtract).apply(1, 50));
	}

	@Test
	public void loadClassFileDefinesTheClassNamedInTheFile() throws Exception {
		ClassNode cn = ASMExtensions.newClassNode("gen.FromFile");
		ASMExtensions.defaultConstructor(cn);
		// The temporary name has nothing to do with the class name; the expected name gen.FromFile
		// comes from the bytes themselves.
		File file = File.createTempFile("mirevel", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), ASMExtensions.toByteArray(cn));
		Class<?> c = factory().loadClassFile(file);
		assertEquals("gen.FromFile", c.getConstructor().newInstance().getClass().getName());
	}
}
