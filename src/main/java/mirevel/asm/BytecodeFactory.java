/*
 * Generates class files that implement a single-method interface by forwarding to a given static
 * or instance method. The constructor records the interface's internal name, its method and
 * descriptor, and the generated class implements that method under the same name and descriptor.
 * dumpMethod picks the static or instance path, each of which builds a ClassNode, adds the
 * interface and serializes it. Parameters for the forwarded call come from paramBytecode, which
 * either runs the supplied procedure or reloads the interface method's own arguments; subclasses
 * may override it, as ContextBytecodeFactory does.
 */
package mirevel.asm;

import com.google.common.base.Objects;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.eclipse.xtext.xbase.lib.Procedures;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.tree.ClassNode;

@SuppressWarnings("all")
public class BytecodeFactory implements Opcodes {
  protected Class iclass;
  
  /**
   * Internal form of the interface name, for example "a.b.Fn" becomes "a/b/Fn".
   */
  protected String iName;
  
  protected Method iMethod;
  
  protected String methodDesc;
  
  /**
   * Optional; when null, paramBytecode passes the interface method's arguments through unchanged.
   */
  private Procedures.Procedure2<? super GeneratorAdapter,? super Type[]> paramProcedure;
  
  public BytecodeFactory(final Class iclass) {
    super();
    this.iclass = iclass;
    String _name = iclass.getName();
    String _replace = _name.replace(".", "/");
    this.iName = _replace;
    Method[] _declaredMethods = iclass.getDeclaredMethods();
    // Takes the first declared method, so the interface should declare exactly one; an interface
    // with none throws ArrayIndexOutOfBoundsException here.
    Method _get = _declaredMethods[0];
    this.iMethod = _get;
    String _methodDescriptor = Type.getMethodDescriptor(this.iMethod);
    this.methodDesc = _methodDescriptor;
  }
  
  public BytecodeFactory(final Class c, final Procedures.Procedure2<? super GeneratorAdapter,? super Type[]> paramProcedure) {
    this(c);
    this.paramProcedure = paramProcedure;
  }
  
  /**
   * Create a classfile that calls the given method
   */
  public byte[] dumpMethod(final String cname, final Method lambda) throws Exception {
    {
      byte[] _xifexpression = null;
      // Chooses the generator by the target's static modifier; the two paths differ only in how
      // the receiver is supplied.
      int _modifiers = lambda.getModifiers();
      boolean _isStatic = Modifier.isStatic(_modifiers);
      if (_isStatic) {
        _xifexpression = this.dumpStaticMethod(cname, lambda);
      } else {
        _xifexpression = this.dumpInstanceMethod(cname, lambda);
      }
      return _xifexpression;
    }
  }
  
  public byte[] dumpStaticMethod(final String cname, final Method lambda) throws Exception {
    byte[] _xblockexpression = null;
    {
      // The generated class is public, extends Object and implements the interface given to the
      // constructor.
      final ClassNode node = ASMExtensions.newClassNode(cname);
      List<String> _interfaces = node.interfaces;
      _interfaces.add(this.iName);
      this.buildStatic(node, lambda);
      _xblockexpression = (ASMExtensions.toByteArray(node));
    }
    return _xblockexpression;
  }
  
  /**
   * construct all of the fields / code for static method.
   */
  private void buildStatic(final ClassNode node, final Method method) {
    // The no-argument constructor lets InterfaceFactory.createStatic instantiate the class with
    // newInstance.
    ASMExtensions.defaultConstructor(node);
    String _name = this.iMethod.getName();
    final GeneratorAdapter mg = ASMExtensions.visitMethodGenerator(node, Opcodes.ACC_PUBLIC, _name, this.methodDesc, null, null);
    mg.visitCode();
    // The target's parameter types, not the interface's, are handed to paramBytecode so a custom
    // procedure can convert or supply each one.
    final Type[] paramTypes = Type.getArgumentTypes(method);
    this.paramBytecode(mg, paramTypes);
    String _internalName = Type.getInternalName(method.getDeclaringClass());
    String _name_1 = method.getName();
    String _methodDescriptor = Type.getMethodDescriptor(method);
    mg.visitMethodInsn(Opcodes.INVOKESTATIC, _internalName, _name_1, _methodDescriptor);
    // returnValue emits the return opcode for the interface method's return type, so the target's
    // return type has to match it.
    mg.returnValue();
    mg.endMethod();
  }
  
  /**
   * loadArgs pushes the interface method's arguments in order, which suits only targets whose
   * parameter list matches the interface's.
   */
  protected void paramBytecode(final GeneratorAdapter mg, final Type[] paramTypes) {
    boolean _notEquals = (!Objects.equal(this.paramProcedure, null));
    if (_notEquals) {
      this.paramProcedure.apply(mg, paramTypes);
    } else {
      mg.loadArgs();
    }
  }
  
  /**
   * Create a classfile that calls the given instance method
   */
  public byte[] dumpInstanceMethod(final String cname, final Method lambda) throws Exception {
    byte[] _xblockexpression = null;
    {
      final ClassNode node = ASMExtensions.newClassNode(cname);
      List<String> _interfaces = node.interfaces;
      _interfaces.add(this.iName);
      this.buildInstance(node, lambda);
      _xblockexpression = (ASMExtensions.toByteArray(node));
    }
    return _xblockexpression;
  }
  
  /**
   * create all of the fields / methods for instance lambda
   */
  private void buildInstance(final ClassNode node, final Method method) {
    Class<? extends Object> _declaringClass = method.getDeclaringClass();
    final Type instType = Type.getType(_declaringClass);
    // The private final field "t" holds the receiver; its one-argument constructor is what
    // createInstance looks up by the declaring class.
    ASMExtensions.addField(node, (Opcodes.ACC_PRIVATE + Opcodes.ACC_FINAL), "t", instType);
    ASMExtensions.fieldConstructor(node, "t", instType);
    String _name = this.iMethod.getName();
    final GeneratorAdapter mg = ASMExtensions.visitMethodGenerator(node, Opcodes.ACC_PUBLIC, _name, this.methodDesc, null, null);
    mg.visitCode();
    mg.visitVarInsn(Opcodes.ALOAD, 0);
    mg.loadThis();
    String _descriptor = instType.getDescriptor();
    ASMExtensions.getField(mg, node, "t", _descriptor);
    final Type[] paramTypes = Type.getArgumentTypes(method);
    this.paramBytecode(mg, paramTypes);
    String _internalName = instType.getInternalName();
    String _name_1 = method.getName();
    String _methodDescriptor = Type.getMethodDescriptor(method);
    // INVOKEVIRTUAL on the declaring class's internal name, so the target has to be declared on a
    // class rather than an interface.
    mg.visitMethodInsn(Opcodes.INVOKEVIRTUAL, _internalName, _name_1, _methodDescriptor);
    mg.returnValue();
    mg.endMethod();
  }
}
