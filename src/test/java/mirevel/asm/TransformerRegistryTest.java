/*
 * Runs the shared TransformerRegistry instance over the class files of Marked and Plain and
 * compares the field names in the results. The two transformers are found through the extension
 * list named in their comments, and Bound, marked as a binding, decides which classes
 * BoundTransformer reaches.
 */
package mirevel.asm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import mirevel.asm.annotations.TransformerBinding;

import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

public class TransformerRegistryTest {

	@TransformerBinding
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Bound {
	}

	/** Listed in META-INF/extensions/ClassTransformer; runs only on classes marked Bound. */
	@Bound
	public static class BoundTransformer implements Procedure1<ClassNode> {
		public void apply(ClassNode cn) {
			ASMExtensions.addField(cn, Opcodes.ACC_PUBLIC, "bound", Type.INT_TYPE);
		}
	}

	/** Listed too, with no binding: runs on every class. */
	public static class EveryTransformer implements Procedure1<ClassNode> {
		public void apply(ClassNode cn) {
			ASMExtensions.addField(cn, Opcodes.ACC_PUBLIC, "every", Type.INT_TYPE);
		}
	}

	@Bound
	public static class Marked {
	}

	public static class Plain {
	}

	@Test
	public void runsBoundTransformersOnlyOnClassesCarryingTheirBinding() {
		assertEquals("[bound, every]", transformedFields(Marked.class));
		assertEquals("[every]", transformedFields(Plain.class));
	}

	private static String transformedFields(Class<?> c) {
		// The leading slash makes the resource path absolute, so the unchanged class file of any
		// class is found from the class path root.
		String file = "/" + Type.getInternalName(c) + ".class";
		// transform takes a class file stream and returns the rewritten bytes, which are parsed
		// again only to read their fields.
		byte[] data = TransformerRegistry.instance.transform(c.getResourceAsStream(file));
		List<String> names = new ArrayList<String>();
		for (FieldNode f : ASMExtensions.classNode(new ByteArrayInputStream(data)).fields) {
			names.add(f.name);
		}
		// Sorting keeps the result independent of the order in which the transformers add their
		// fields.
		names.sort(null);
		return names.toString();
	}
}
