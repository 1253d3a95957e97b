/*
 * Builds a class through ClassTransformerBuilder with two transformers and a debug writer, then
 * checks which loader defined it, which fields it got, and what the trace shows.
 */
package mirevel.asm;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public class ClassTransformerBuilderTest {

	/** Adds a field named after how many fields the class already has. */
	public static class AddB implements Procedure1<ClassNode> {
		public void apply(ClassNode cn) {
			ASMExtensions.addField(cn, Opcodes.ACC_PUBLIC, "b" + cn.fields.size(), Type.INT_TYPE);
		}
	}

	@Test
	public void transformersRunInOrderAddedIntoTheBuildersLoader() throws Exception {
		ClassNode source = ASMExtensions.newClassNode("gen.Built");
		ASMExtensions.defaultConstructor(source);
		OpenClassLoader loader = new OpenClassLoader(getClass().getClassLoader());
		StringWriter trace = new StringWriter();
		// The field names record the order of the transformers: the lambda sees zero fields and
		// adds a0, then AddB sees one and adds b1. So b1 existing shows the lambda ran first. AddB
		// is given as a class rather than as an instance.
		Class<?> built = new ClassTransformerBuilder(loader)
				.transformer(cn -> ASMExtensions.addField(cn, Opcodes.ACC_PUBLIC, "a" + cn.fields.size(), Type.INT_TYPE))
				.transformer(AddB.class)
				.debug(new PrintWriter(trace))
				.build(ASMExtensions.toByteArray(source));
		assertSame(loader, built.getClassLoader());
		built.getField("a0");
		built.getField("b1");
		// The debug writer receives a text dump of the transformed class, and that dump must
		// contain the declaration of b1.
		assertTrue(trace.toString(), trace.toString().contains("public I b1"));
	}
}
