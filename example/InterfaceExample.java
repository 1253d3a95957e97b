import java.lang.reflect.Method;

import mirevel.asm.ClassNameGen;
import mirevel.asm.InterfaceFactory;

/**
 * Implements a one-method interface of its own with InterfaceFactory, once from a static method and
 * once from an instance method, and prints what the generated objects return.
 */
public class InterfaceExample {

	public interface Operation {
		int apply(int x);
	}

	public static int square(int x) {
		return x * x;
	}

	public static class Adder {
		private final int amount;

		public Adder(int amount) {
			this.amount = amount;
		}

		public int add(int x) {
			return x + amount;
		}
	}

	public static void main(String[] args) throws Exception {
		// The generated classes must see Operation, so their loader's parent is the one that
		// loaded this example.
		InterfaceFactory factory = new InterfaceFactory(InterfaceExample.class.getClassLoader(),
				new ClassNameGen("example"));
		factory.addInterface(Operation.class);

		Method square = InterfaceExample.class.getMethod("square", int.class);
		Operation fromStatic = factory.createStatic(Operation.class, square);
		Method add = Adder.class.getMethod("add", int.class);
		Operation fromInstance = factory.createInstance(Operation.class, add, new Adder(10));

		for (int x : new int[] { 3, 7 }) {
			System.out.println("square(" + x + ") = " + fromStatic.apply(x));
			System.out.println("add 10 to " + x + " = " + fromInstance.apply(x));
		}
	}
}
