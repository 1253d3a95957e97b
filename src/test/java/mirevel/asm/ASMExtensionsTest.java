/*
 * Tests ASMExtensions helpers against the running JVM. One test assembles a class node with a
 * field, a constructor and several methods, defines it through OpenClassLoader and calls it
 * reflectively. Another reads this test class back as a node and queries its methods, annotations
 * and parameters. A third rewrites an instruction list. The members annotated and sample exist
 * only as input for the reading test.
 */
package mirevel.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ICONST_0;
import static org.objectweb.asm.Opcodes.ICONST_1;
import static org.objectweb.asm.Opcodes.ICONST_2;
import static org.objectweb.asm.Opcodes.ICONST_5;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ASMExtensionsTest {

	/**
	 * With CLASS retention Hidden stays in the class file but is not visible at run time, which
	 * lets the reading test tell apart the two modes picked by the last argument of
	 * isAnnotationPresent.
	 */
	@Retention(RetentionPolicy.CLASS)
	@interface Hidden {
	}

	/** Read back by readsAndQueriesClasses. */
	@Deprecated
	@Hidden
	public String annotated;

	/**
	 * foreachParam is expected to report the names first and second, so the test relies on this
	 * class keeping its local variable names; first carries Deprecated and second carries nothing,
	 * which covers the null annotations case.
	 */
	@Deprecated
	@Hidden
	public void sample(@Deprecated String first, int second) {
		String local = first;
	}

	@Test
	public void builtClassLoadsAndItsMembersBehave() throws Exception {
		// The test later expects the constructor call with "x" to make get return "x", so
		// fieldConstructor must store its argument in value.
		ClassNode cn = ASMExtensions.newClassNode("gen.Holder");
		Type string = Type.getType(String.class);
		ASMExtensions.addField(cn, ACC_PUBLIC, "value", string);
		ASMExtensions.fieldConstructor(cn, "value", string);

		// set stores argument 0 into value; it is declared with a Method object, and get below
		// uses the name-and-descriptor overload, so both overloads are exercised.
		GeneratorAdapter set = ASMExtensions.visitMethodGenerator(cn, ACC_PUBLIC, Method.getMethod("void set(String)"), null, null);
		set.loadThis();
		set.loadArg(0);
		ASMExtensions.putField(set, cn, "value", string.getDescriptor());
		set.returnValue();
		set.endMethod();

		GeneratorAdapter get = ASMExtensions.visitMethodGenerator(cn, ACC_PUBLIC, "get", "()Ljava/lang/String;", null, null);
		get.loadThis();
		ASMExtensions.getField(get, cn, "value", string.getDescriptor());
		get.returnValue();
		get.endMethod();

		// none builds a Class array from an empty list, and the test expects a zero-length array
		// back rather than null.
		GeneratorAdapter none = ASMExtensions.visitMethodGenerator(cn, ACC_PUBLIC + ACC_STATIC, "none", "()[Ljava/lang/Class;", null, null);
		ASMExtensions.loadClassArray(none, Collections.<Type>emptyList());
		none.returnValue();
		none.endMethod();

		GeneratorAdapter second = ASMExtensions.visitMethodGenerator(cn, ACC_PUBLIC + ACC_STATIC, "second", "()Ljava/lang/Class;", null, null);
		// The pushed array is {String, Integer}; index 1 with aaload picks its second element, so
		// second must return Integer.class.
		ASMExtensions.loadClassArray(second, Arrays.asList(string, Type.getType(Integer.class)));
		second.push(1);
		ASMExtensions.aaload(second);
		second.returnValue();
		second.endMethod();

		// invokespecial calls Object.hashCode without virtual dispatch, so the override does not
		// call itself; Object's result is the identity hash, which is why the test expects
		// identityHashCode plus 1.
		GeneratorAdapter hash = ASMExtensions.visitMethodGenerator(cn, ACC_PUBLIC, "hashCode", "()I", null, null);
		hash.loadThis();
		ASMExtensions.invokeSpecial(hash, "java/lang/Object", "hashCode", "()I");
		hash.push(1);
		hash.math(GeneratorAdapter.ADD, Type.INT_TYPE);
		hash.returnValue();
		hash.endMethod();

		Class<?> c = new OpenClassLoader(getClass().getClassLoader()).defineClass(ASMExtensions.toByteArray(cn));
		Object holder = c.getConstructor(String.class).newInstance("x");
		assertEquals("x", c.getMethod("get").invoke(holder));
		c.getMethod("set", String.class).invoke(holder, "y");
		assertEquals("y", c.getField("value").get(holder));
		assertArrayEquals(new Class[0], (Class[]) c.getMethod("none").invoke(null));
		assertEquals(Integer.class, c.getMethod("second").invoke(null));
		assertEquals(System.identityHashCode(holder) + 1, holder.hashCode());
	}

	@Test
	public void readsAndQueriesClasses() {
		// The same class is read once by name and once from its class file stream; the name check
		// uses one node and the method lookup uses the other.
		ClassNode byName = ASMExtensions.readClassNode(getClass().getName());
		ClassNode byFile = ASMExtensions.classNode(ASMExtensions.classFile(getClass()));
		assertEquals(Type.getInternalName(getClass()), byFile.name);
		MethodNode sample = ASMExtensions.method(byName, "sample");
		assertEquals(Type.getMethodDescriptor(ASMExtensions.method(getClass(), "sample")), sample.desc);

		// Index 0 is annotated because that is the only field this class declares.
		FieldNode field = byFile.fields.get(0);
		assertEquals("annotated", field.name);
		assertTrue(ASMExtensions.isAnnotationPresent(field, Deprecated.class, true));
		assertFalse(ASMExtensions.isAnnotationPresent(field, Hidden.class, true));
		assertTrue(ASMExtensions.isAnnotationPresent(field, Hidden.class, false));
		assertTrue(ASMExtensions.isAnnotationPresent(sample, Deprecated.class, true));
		assertFalse(ASMExtensions.isAnnotationPresent(sample, Hidden.class, true));
		assertTrue(ASMExtensions.isAnnotationPresent(sample, Hidden.class, false));

		List<String> params = new ArrayList<String>();
		// annotations is null for a parameter without annotations; otherwise the lambda appends
		// the descriptor of the first one.
		ASMExtensions.foreachParam(sample, (variable, annotations) -> params.add(variable.name + (annotations == null ? "" : " " + annotations.get(0).desc)));
		assertEquals("[first Ljava/lang/Deprecated;, second]", params.toString());
	}

	@Test
	public void mapKeepsReplacesAndRemovesInstructions() {
		// map drops a node when the function returns null, keeps it when the same node comes back,
		// and puts in the new node otherwise, so ICONST_0, 1, 2 become ICONST_1, ICONST_5.
		InsnList insns = new InsnList();
		insns.add(new InsnNode(ICONST_0));
		insns.add(new InsnNode(ICONST_1));
		insns.add(new InsnNode(ICONST_2));
		ASMExtensions.map(insns, i -> i.getOpcode() == ICONST_0 ? null : i.getOpcode() == ICONST_1 ? i : new InsnNode(ICONST_5));
		assertEquals(2, insns.size());
		assertEquals(ICONST_1, insns.get(0).getOpcode());
		assertEquals(ICONST_5, insns.get(1).getOpcode());
	}
}
