/*
 * Generates, defines and instantiates small classes implementing Runnable whose run method calls
 * one reflected method, static or instance. The arguments come from an array of javax.inject
 * Provider, queried on every run. The create methods take a fresh name from the counter, build the
 * bytes with the matching dump method, define them through the shared OpenClassLoader and call the
 * generated constructor. The dump methods are static and usable on their own; dumpMethod picks one
 * by the method's static modifier.
 */
package mirevel.asm;

import static org.objectweb.asm.Opcodes.*;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.inject.Provider;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

public class RunnableFactory {

	/**
	 * Every class defined by this factory, through the create methods or defineClass, goes into
	 * this one loader, which has the given parent.
	 */
	private final OpenClassLoader loader;
	/**
	 * Starts at 1, so the first generated name is "runnable.proxy1", then "runnable.proxy2"; each
	 * create call uses a new name within this factory's loader.
	 */
	private int counter;
	
	public RunnableFactory(ClassLoader parent) {
		counter = 1;
		loader = new OpenClassLoader(parent);
	}

	/**
	 * The generated constructor stores the arguments array itself, and run indexes it per
	 * parameter, so an array shorter than the parameter list makes run throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public Runnable createStatic(Method method, Provider[] arguments)
			throws Exception {
		byte[] code = dumpStaticMethod(nextClassName(), method);
		Class cls = loader.defineClass(code);
		// The cast to Object makes newInstance receive the array as the single constructor
		// argument instead of treating it as the varargs array.
		return (Runnable) cls.getConstructor(new Class<?>[] { Provider[].class }).newInstance(
				(Object) arguments);

	}

	public Runnable createInstance(Method method, Object instance,
			Provider[] arguments) throws Exception {
		byte[] code = dumpInstanceMethod(nextClassName(), method);
		Class cls = loader.defineClass(code);
		// The constructor is looked up by the method's declaring class, so instance must be of
		// that class for newInstance to accept it.
		return (Runnable) cls.getConstructor(method.getDeclaringClass(),
				Provider[].class).newInstance(instance, arguments);

	}

	private String nextClassName() {
		// The dotted name becomes internal form in the dump methods, so "runnable.proxy3" is the
		// class runnable/proxy3 in package runnable.
		return "runnable.proxy" + (counter++);
	}

	public static byte[] dumpMethod(String name, Method method)
			throws Exception {
		if (Modifier.isStatic(method.getModifiers())) {
			return dumpStaticMethod(name, method);
		} else {
			return dumpInstanceMethod(name, method);
		}
	}

	public static byte[] dumpStaticMethod(String name, Method method)
			throws Exception {
		// Internal form is needed because the name is written as the class name and used as the
		// owner in field instructions.
		name = name.replace('.', '/');
		ClassWriter cw = newClassWriter(name);

		cw.visitField(ACC_PRIVATE + ACC_FINAL, "ps",
				"[Ljavax/inject/Provider;", null, null).visitEnd();

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>",
				"([Ljavax/inject/Provider;)V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitFieldInsn(PUTFIELD, name, "ps",
				"[Ljavax/inject/Provider;");
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 2);
		mv.visitEnd();

		mv = cw.visitMethod(ACC_PUBLIC, "run", "()V", null, null);
		mv.visitCode();
		Type[] types = Type.getArgumentTypes(method);
		loadArguments(mv, name, types);
		// The generated class lives in package runnable, so the JVM's access rules reject a call
		// to a target, or a declaring class, that is not public, with IllegalAccessError at run
		// time.
		mv.visitMethodInsn(INVOKESTATIC,
				Type.getInternalName(method.getDeclaringClass()),
				method.getName(), Type.getMethodDescriptor(method));
		mv.visitInsn(RETURN);
		// The stack peaks while the last argument is fetched: the earlier arguments (two slots for a
		// long or double) plus the array and the index, at most one more than the arguments' slots.
		// With 2 int parameters that is 3 slots, and with none it is 1.
		mv.visitMaxs(Type.getArgumentsAndReturnSizes(Type.getMethodDescriptor(method)) >> 2, 1);
		mv.visitEnd();

		cw.visitEnd();
		return cw.toByteArray();
	}

	public static byte[] dumpInstanceMethod(String name, Method method)
			throws Exception {
		name = name.replace('.', '/');
		ClassWriter cw = newClassWriter(name);
		// The declaring class gives both the type of field t and the owner for INVOKEVIRTUAL in
		// run.
		Type type = Type.getType(method.getDeclaringClass());

		cw.visitField(ACC_PRIVATE + ACC_FINAL, "t", type.getDescriptor(), null,
				null).visitEnd();
		cw.visitField(ACC_PRIVATE + ACC_FINAL, "ps",
				"[Ljavax/inject/Provider;", null, null).visitEnd();

		MethodVisitor mv = cw
				.visitMethod(
						ACC_PUBLIC,
						"<init>",
						"(" + type.getDescriptor()
								+ "[Ljavax/inject/Provider;)V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitFieldInsn(PUTFIELD, name, "t", type.getDescriptor());
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitFieldInsn(PUTFIELD, name, "ps",
				"[Ljavax/inject/Provider;");
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 3);
		mv.visitEnd();

		mv = cw.visitMethod(ACC_PUBLIC, "run", "()V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		// The receiver is pushed before any argument so that it lies beneath them on the stack, as
		// INVOKEVIRTUAL requires.
		mv.visitFieldInsn(GETFIELD, name, "t", type.getDescriptor());
		Type[] types = Type.getArgumentTypes(method);
		loadArguments(mv, name, types);
		mv.visitMethodInsn(INVOKEVIRTUAL, type.getInternalName(),
				method.getName(), Type.getMethodDescriptor(method));
		mv.visitInsn(RETURN);
		// One slot more than the static case, for the receiver under the arguments; with 2 int
		// parameters that is 4: receiver, first int, array and index.
		mv.visitMaxs((Type.getArgumentsAndReturnSizes(Type.getMethodDescriptor(method)) >> 2) + 1, 1);
		mv.visitEnd();

		cw.visitEnd();
		return cw.toByteArray();
	}

	// pushes ps[i].get(), cast to the parameter type or unboxed to the primitive, for each argument
	private static void loadArguments(MethodVisitor mv, String owner, Type[] types) {
		// The adapter wraps the same visitor, so its push and unbox instructions land in mv in
		// order with the ones written directly; it is used only for those two helpers.
		GeneratorAdapter ga = new GeneratorAdapter(mv, ACC_PUBLIC, "run", "()V");
		// i runs from 1 and the array index is i - 1; with no parameters the loop does nothing and
		// run just makes the call.
		for (int i = 1; i <= types.length; i++) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, "ps",
					"[Ljavax/inject/Provider;");
			ga.push(i - 1);
			mv.visitInsn(AALOAD);
			mv.visitMethodInsn(INVOKEINTERFACE, "javax/inject/Provider", "get",
					"()Ljava/lang/Object;");
			// Each value is cast to its declared parameter type, or to Number, Character or Boolean
			// and unboxed for a primitive. A Provider returning something not assignable makes run
			// throw ClassCastException.
			ga.unbox(types[i - 1]);
		}
	}

	private static ClassWriter newClassWriter(String name) {
		// Flags 0 turn off automatic max and frame computation, so the visitMaxs values given in
		// each method are what end up in the class; version 1.5 classes need no stack map frames.
		ClassWriter cw = new ClassWriter(0);
		// byte code version,access flag,classname,signature,parent
		// class,interfaces
		cw.visit(V1_5, ACC_SUPER + ACC_PUBLIC, name, null, "java/lang/Object",
				new String[] { "java/lang/Runnable" });
		return cw;
	}

	public OpenClassLoader getLoader() {
		return loader;
	}
	
	/**
	 * Defines bytes, such as those from the dump methods, in the same loader the create methods
	 * use.
	 */
	public Class defineClass(byte[] code){
		return loader.defineClass(code);
	}

}
