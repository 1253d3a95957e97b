/*
 * Generates a Procedure1 class that forwards apply to the take method of a Sink, defines it, and
 * checks both the forwarded call and the generic signature written into the class.
 */
package mirevel.asm;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.ParameterizedType;

import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.junit.Test;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;

public class ProcedureFactoryTest {

	public static class Sink {
		public String last;

		public void take(String s) {
			last = s;
		}
	}

	@Test
	public void applyReachesTheDelegateAndTheSignatureReadsBack() throws Exception {
		ClassNode cn = ASMExtensions.newClassNode("gen.SinkProcedure");
		ProcedureFactory.toProcedure1(cn, Type.getType(Sink.class), Method.getMethod("void take(java.lang.String)"));
		Class<?> c = new OpenClassLoader(getClass().getClassLoader()).defineClass(ASMExtensions.toByteArray(cn));
		Sink sink = new Sink();
		// The generated class has a constructor that takes the delegate Sink; apply takes Object,
		// the erased parameter of Procedure1, and hands it on to take as a String.
		Procedure1<Object> procedure = (Procedure1<Object>) c.getConstructor(Sink.class).newInstance(sink);
		procedure.apply("hello");
		assertEquals("hello", sink.last);
		// getGenericInterfaces reads the class's generic signature, so seeing Procedure1<String>
		// shows that toProcedure1 took the type argument from take's parameter type.
		ParameterizedType type = (ParameterizedType) c.getGenericInterfaces()[0];
		assertEquals(Procedure1.class, type.getRawType());
		assertEquals(String.class, type.getActualTypeArguments()[0]);
	}
}
