/*
 * Turns a ClassNode into an adapter that implements the Xbase Procedure1 interface by forwarding
 * to one method of another class. The generated class keeps the target object in a field, which
 * its one-argument constructor sets. The typed apply calls the target's method, and the erased
 * apply(Object) casts its argument and calls the typed apply.
 */
package mirevel.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;

public class ProcedureFactory implements Opcodes{
	
	
	/**
	 * The constructor's PUTFIELD and the typed apply's GETFIELD both use this name and the
	 * classType descriptor, so the field they touch is the one declared here.
	 */
	private static final String DELEGATE_FIELD = "_delegate";

	/**
	 * rm must have at least one parameter, or index 0 throws ArrayIndexOutOfBoundsException; only
	 * local slot 1 is forwarded, so its first parameter is the one apply receives.
	 */
	public static void toProcedure1(ClassNode cn,Type classType,Method rm){
		Type at = rm.getArgumentTypes()[0];
		cn.signature="Ljava/lang/Object;Lorg/eclipse/xtext/xbase/lib/Procedures$Procedure1<"+at.getDescriptor()+">;";
		cn.interfaces.add("org/eclipse/xtext/xbase/lib/Procedures$Procedure1");
		cn.visitInnerClass("org/eclipse/xtext/xbase/lib/Procedures$Procedure1", "org/eclipse/xtext/xbase/lib/Procedures", "Procedure1", ACC_PUBLIC+ACC_STATIC+ACC_ABSTRACT+ACC_INTERFACE);
		cn.visitField(ACC_FINAL, DELEGATE_FIELD, classType.getDescriptor(), null, null).visitEnd();
		MethodVisitor mv = cn.visitMethod(ACC_PUBLIC, "<init>", "("+classType.getDescriptor()+")V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		// The generated constructor calls the no-argument constructor of cn.superName, so that
		// superclass must have one.
		mv.visitMethodInsn(INVOKESPECIAL,cn.superName,"<init>","()V");
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitFieldInsn(PUTFIELD, cn.name, DELEGATE_FIELD, classType.getDescriptor());
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 2);
		mv.visitEnd();
		
		mv = cn.visitMethod(ACC_PUBLIC, "apply", rm.getDescriptor(), null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, cn.name, DELEGATE_FIELD, classType.getDescriptor());
		mv.visitVarInsn(ALOAD, 1);
		// rm is invoked with INVOKEVIRTUAL on classType, so it must be an instance method declared
		// on or inherited by classType.
		mv.visitMethodInsn(INVOKEVIRTUAL, classType.getInternalName(), rm.getName(), rm.getDescriptor());
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 2);
		mv.visitEnd();
		
		// bridge method for the erased Procedure1.apply(Object)
		mv = cn.visitMethod(ACC_PUBLIC+ACC_BRIDGE+ACC_SYNTHETIC, "apply", "(Ljava/lang/Object;)V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		// An argument not assignable to rm's first parameter type makes the erased apply throw
		// ClassCastException here.
		mv.visitTypeInsn(CHECKCAST, at.getInternalName());
		mv.visitMethodInsn(INVOKEVIRTUAL, cn.name, "apply", rm.getDescriptor());
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 2);
		mv.visitEnd();
		
	}
	

}
