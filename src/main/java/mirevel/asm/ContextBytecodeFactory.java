package mirevel.asm;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * gets parameters via the context.
 * all of the methods do the same thing, get instances of the parameter
 * types from the context and cast them to the expected type.
 * 
 * Very easy.
 *
 */
@SuppressWarnings("all")
public class ContextBytecodeFactory extends BytecodeFactory {
  public ContextBytecodeFactory(final Class c) {
    super(c);
  }
  
  /**
   * For each parameter, pushes its Class constant, asks Context.getInstance for an instance and
   * casts it. The interface method's own arguments are not used. A class constant in LDC needs the
   * Java 5 version set by newClassNode.
   */
  protected void paramBytecode(final GeneratorAdapter method, final Type[] paramTypes) {
    for (final Type t : paramTypes) {
      {
        method.visitLdcInsn(t);
        method.visitMethodInsn(Opcodes.INVOKESTATIC, "mirevel/context/Context", "getInstance", "(Ljava/lang/Class;)Ljava/lang/Object;");
        String _internalName = t.getInternalName();
        method.visitTypeInsn(Opcodes.CHECKCAST, _internalName);
      }
    }
  }
}
