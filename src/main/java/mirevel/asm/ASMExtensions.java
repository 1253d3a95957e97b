/*
 * Static helpers over ASM's visitor and tree APIs that emit constructors and field access, read
 * and write class nodes, look up methods and annotations, and edit instruction lists. The
 * generators in BytecodeFactory build a class with newClassNode, add members through
 * defaultConstructor, addField, fieldConstructor and visitMethodGenerator, then serialize it with
 * toByteArray. Methods that take a ClassNode read its name or superName, so the node must already
 * have been visited with a header, as newClassNode does. Checked exceptions from ASM readers are
 * rethrown unchecked through Exceptions.sneakyThrow.
 */
package mirevel.asm;

import com.google.common.base.Objects;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IntegerRange;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;

@SuppressWarnings("all")
public class ASMExtensions {
  /**
   * Emits a public no-argument constructor that runs the superclass's no-argument constructor;
   * maxs of 1 and 1 cover the single "this" reference on the stack and in local slot 0.
   */
  public static void defaultConstructor(final ClassNode node) {
    final MethodVisitor ctor = node.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
    ctor.visitCode();
    ctor.visitVarInsn(Opcodes.ALOAD, 0);
    String _superName = node.superName;
    ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, _superName, "<init>", "()V");
    ctor.visitInsn(Opcodes.RETURN);
    ctor.visitMaxs(1, 1);
    ctor.visitEnd();
  }
  
  /**
   * The GeneratorAdapter wraps the MethodVisitor the class visitor returns, so what it emits lands
   * in that class; callers still call visitCode and endMethod themselves.
   */
  public static GeneratorAdapter visitMethodGenerator(final ClassVisitor visitor, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    GeneratorAdapter _xblockexpression = null;
    {
      final MethodVisitor callback = visitor.visitMethod(access, name, desc, signature, exceptions);
      _xblockexpression = new GeneratorAdapter(callback, access, name, desc);
    }
    return _xblockexpression;
  }
  
  /**
   * Builds the adapter from an ASM Method plus exception types; the visitor is passed in directly
   * rather than first asked for a MethodVisitor.
   */
  public static GeneratorAdapter visitMethodGenerator(final ClassVisitor visitor, final int access, final Method method, final String desc, final Type[] exceptions) {
    return new GeneratorAdapter(access, method, desc, exceptions, visitor);
  }
  
  /**
   * With onlyRuntime true only the runtime-visible list is checked; with false only the invisible
   * list is checked, never both. Matching is by descriptor, for example "Ljava/lang/Deprecated;"
   * for Deprecated. ASM leaves a list null when the member has no annotations of that kind, so the
   * result is then false.
   */
  public static boolean isAnnotationPresent(final FieldNode node, final Class<? extends Annotation> cl, final boolean onlyRuntime) {
    boolean _xblockexpression = false;
    {
      List<AnnotationNode> _switchResult = null;
      if (onlyRuntime) {
        _switchResult = node.visibleAnnotations;
      } else {
        _switchResult = node.invisibleAnnotations;
      }
      final List<AnnotationNode> annotations = _switchResult;
      final String desc = Type.getType(cl).getDescriptor();
      final Functions.Function1<AnnotationNode,Boolean> _function = new Functions.Function1<AnnotationNode,Boolean>() {
        public Boolean apply(final AnnotationNode n) {
          String _desc = n.desc;
          boolean _equals = Objects.equal(_desc, desc);
          return Boolean.valueOf(_equals);
        }
      };
      AnnotationNode _findFirst = null;
      if (annotations!=null) {
        _findFirst=IterableExtensions.<AnnotationNode>findFirst(annotations, _function);
      }
      boolean _notEquals = (!Objects.equal(_findFirst, null));
      _xblockexpression = (_notEquals);
    }
    return _xblockexpression;
  }
  
  /**
   * Same lookup as the FieldNode overload, applied to a method's annotation lists.
   */
  public static boolean isAnnotationPresent(final MethodNode node, final Class<? extends Annotation> cl, final boolean onlyRuntime) {
    boolean _xblockexpression = false;
    {
      List<AnnotationNode> _switchResult = null;
      if (onlyRuntime) {
        _switchResult = node.visibleAnnotations;
      } else {
        _switchResult = node.invisibleAnnotations;
      }
      final List<AnnotationNode> annotations = _switchResult;
      final String desc = Type.getType(cl).getDescriptor();
      final Functions.Function1<AnnotationNode,Boolean> _function = new Functions.Function1<AnnotationNode,Boolean>() {
        public Boolean apply(final AnnotationNode n) {
          String _desc = n.desc;
          boolean _equals = Objects.equal(_desc, desc);
          return Boolean.valueOf(_equals);
        }
      };
      AnnotationNode _findFirst = null;
      if (annotations!=null) {
        _findFirst=IterableExtensions.<AnnotationNode>findFirst(annotations, _function);
      }
      boolean _notEquals = (!Objects.equal(_findFirst, null));
      _xblockexpression = (_notEquals);
    }
    return _xblockexpression;
  }
  
  /**
   * Leaves a new Class[] on the operand stack with one element per type. Each step duplicates the
   * array reference, pushes the index and the class constant, and stores, so the array stays on
   * top afterwards. For [String, int] the array has length 2, and GeneratorAdapter.push loads the
   * primitive int as Integer.TYPE.
   */
  public static void loadClassArray(final GeneratorAdapter mg, final List<Type> types) {
    int _size = types.size();
    mg.push(_size);
    mg.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
    int _size_1 = types.size();
    boolean _notEquals = (_size_1 != 0);
    // The check is needed because IntegerRange(0, -1) counts downward instead of being empty, so
    // an empty list would otherwise store at index 0 and -1.
    if (_notEquals) {
      int _size_2 = types.size();
      int _minus = (_size_2 - 1);
      IntegerRange _upTo = new IntegerRange(0, _minus);
      for (final Integer i : _upTo) {
        {
          mg.dup();
          int _intValue = (i).intValue();
          mg.push(_intValue);
          int _intValue_1 = (i).intValue();
          Type _get = types.get(_intValue_1);
          mg.push(_get);
          mg.visitInsn(Opcodes.AASTORE);
        }
      }
    }
  }
  
  public static void aaload(final MethodVisitor v) {
    v.visitInsn(Opcodes.AALOAD);
  }
  
  /**
   * Reads a field declared on the class being generated; the object reference must already be on
   * the stack.
   */
  public static void getField(final MethodVisitor gen, final ClassNode node, final String name, final String desc) {
    String _name = node.name;
    gen.visitFieldInsn(Opcodes.GETFIELD, _name, name, desc);
  }
  
  /**
   * Writes a field of the generated class; the stack must hold the object reference and then the
   * value.
   */
  public static void putField(final MethodVisitor gen, final ClassNode node, final String name, final String desc) {
    String _name = node.name;
    gen.visitFieldInsn(Opcodes.PUTFIELD, _name, name, desc);
  }
  
  public static void invokeSpecial(final MethodVisitor gen, final String owner, final String name, final String desc) {
    gen.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, name, desc);
  }
  
  /**
   * Declares the field with no generic signature and no constant value, then ends its visitor at
   * once.
   */
  public static void addField(final ClassVisitor cv, final int modifiers, final String name, final Type fieldType) {
    String _descriptor = fieldType.getDescriptor();
    cv.visitField(modifiers, name, _descriptor, null, null).visitEnd();
  }
  
  /**
   * Creates a constructor to initialize the instance field.
   */
  public static void fieldConstructor(final ClassNode node, final String name, final Type fieldType) {
    // The descriptor wraps the field type as the sole parameter, so a field of type com.x.Foo
    // gives "(Lcom/x/Foo;)V".
    String _descriptor = fieldType.getDescriptor();
    String _plus = ("(" + _descriptor);
    String _plus_1 = (_plus + ")V");
    final MethodVisitor ctor = node.visitMethod(Opcodes.ACC_PUBLIC, "<init>", _plus_1, null, null);
    ctor.visitCode();
    ctor.visitVarInsn(Opcodes.ALOAD, 0);
    String _superName = node.superName;
    ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, _superName, "<init>", "()V");
    // Local slot 1 holds the constructor argument, which is stored into the named field of this
    // class.
    ctor.visitVarInsn(Opcodes.ALOAD, 0);
    ctor.visitVarInsn(Opcodes.ALOAD, 1);
    String _name = node.name;
    String _descriptor_1 = fieldType.getDescriptor();
    ctor.visitFieldInsn(Opcodes.PUTFIELD, _name, name, _descriptor_1);
    ctor.visitInsn(Opcodes.RETURN);
    ctor.visitMaxs(2, 2);
    ctor.visitEnd();
  }
  
  /**
   * Produces a public class header extending Object, targeting class version 1.5, with the dotted
   * name turned into internal form ("a.b.C" becomes "a/b/C"); interfaces are left for callers to
   * add.
   */
  public static ClassNode newClassNode(final String name) {
    ClassNode _xblockexpression = null;
    {
      final ClassNode node = new ClassNode();
      String _replace = name.replace(".", "/");
      node.visit(Opcodes.V1_5, (Opcodes.ACC_PUBLIC + Opcodes.ACC_SUPER), _replace, null, "java/lang/Object", 
        null);
      _xblockexpression = (node);
    }
    return _xblockexpression;
  }
  
  /**
   * ClassReader(String) finds the named class's bytes as a system class loader resource; a class
   * it cannot find ends in an unchecked IOException.
   */
  public static ClassNode readClassNode(final String name) {
    {
      try {
        final ClassNode node = new ClassNode();
        final ClassReader reader = new ClassReader(name);
        reader.accept(node, 0);
        return node;
      } catch (Exception _e) {
        throw Exceptions.sneakyThrow(_e);
      }
    }
  }
  
  /**
   * The stream is read fully but not closed here; the caller keeps ownership of it.
   */
  public static ClassNode classNode(final InputStream in) {
    {
      try {
        final ClassNode node = new ClassNode();
        final ClassReader reader = new ClassReader(in);
        reader.accept(node, 0);
        return node;
      } catch (Exception _e) {
        throw Exceptions.sneakyThrow(_e);
      }
    }
  }
  
  /**
   * Resolves "Foo.class" relative to the class's own package and returns null when no such
   * resource exists.
   */
  public static InputStream classFile(final Class c) {
    InputStream _xblockexpression = null;
    {
      final String cn = c.getSimpleName();
      _xblockexpression = c.getResourceAsStream((cn + ".class"));
    }
    return _xblockexpression;
  }
  
  /**
   * Write out the classfile
   */
  public static byte[] toByteArray(final ClassNode node) {
    // COMPUTE_MAXS recomputes max stack and locals, replacing the values the helpers pass to
    // visitMaxs; frames are not computed, which Java 5 class files do not need.
    byte[] _xblockexpression = null;
    {
      final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      node.accept(cw);
      _xblockexpression = (cw.toByteArray());
    }
    return _xblockexpression;
  }
  
  /**
   * Matches by name alone, so with overloads the first in node.methods wins; returns null if none
   * matches.
   */
  public static MethodNode method(final ClassNode node, final String name) {
    final Functions.Function1<MethodNode,Boolean> _function = new Functions.Function1<MethodNode,Boolean>() {
      public Boolean apply(final MethodNode m) {
        String _name = m.name;
        boolean _equals = Objects.equal(_name, name);
        return Boolean.valueOf(_equals);
      }
    };
    return IterableExtensions.<MethodNode>findFirst(node.methods, _function);
  }
  
  /**
   * Searches only methods declared on c, not inherited ones, and returns the first by name or
   * null.
   */
  public static java.lang.reflect.Method method(final Class c, final String name) {
    java.lang.reflect.Method[] _declaredMethods = c.getDeclaredMethods();
    final Functions.Function1<java.lang.reflect.Method,Boolean> _function = new Functions.Function1<java.lang.reflect.Method,Boolean>() {
      public Boolean apply(final java.lang.reflect.Method m) {
        String _name = m.getName();
        boolean _equals = Objects.equal(_name, name);
        return Boolean.valueOf(_equals);
      }
    };
    return IterableExtensions.<java.lang.reflect.Method>findFirst(((Iterable<java.lang.reflect.Method>) Conversions.doWrapArray(_declaredMethods)), _function);
  }
  
  /**
   * Calls visitor with each parameter's local variable entry and the matching runtime-visible
   * parameter annotation list. Needs localVariables and visibleParameterAnnotations to be non-null.
   * The locals after this are taken in order, one per annotation list; body locals are left out.
   */
  public static void foreachParam(final MethodNode m, final Procedures.Procedure2<? super LocalVariableNode,? super List<AnnotationNode>> visitor) {
    List<LocalVariableNode> _list = m.localVariables;
    final Iterator<LocalVariableNode> vars = _list.iterator();
    List<AnnotationNode>[] _list_1 = m.visibleParameterAnnotations;
    final Iterator<List<AnnotationNode>> pvars = ((List<List<AnnotationNode>>) Conversions.doWrapArray(_list_1)).iterator();
    // For an instance method the first local variable entry is "this", which has no parameter
    // annotations and is skipped.
    boolean _isStatic = Modifier.isStatic(m.access);
    boolean _not = (!_isStatic);
    if (_not) {
      vars.next();
    }
    boolean _hasNext = pvars.hasNext();
    boolean _while = _hasNext;
    // Stops when the annotation lists run out; if the local variable entries run out first,
    // vars.next() throws NoSuchElementException.
    while (_while) {
      {
        final LocalVariableNode _next = vars.next();
        final List<AnnotationNode> _next_1 = pvars.next();
        visitor.apply(_next, _next_1);
      }
      boolean _hasNext_1 = pvars.hasNext();
      _while = _hasNext_1;
    }
  }
  
  /**
   * Applies the functor to each instruction: a null result removes it, a different node replaces
   * it at the same position, and returning the same node leaves it unchanged.
   */
  public static void map(final InsnList insns, final Functions.Function1<? super AbstractInsnNode,? extends AbstractInsnNode> functor) {
    ListIterator<AbstractInsnNode> _iterator = insns.iterator();
    final ListIterator<AbstractInsnNode> insn = _iterator;
    boolean _hasNext = insn.hasNext();
    boolean _while = _hasNext;
    while (_while) {
      {
        final AbstractInsnNode i = insn.next();
        final AbstractInsnNode j = functor.apply(i);
        boolean _equals = false;
        // The flag starts false, so this branch never runs; it only marks a removal so the
        // replacement check below is skipped.
        if (_equals) {
        } else {
          boolean _equals_1 = Objects.equal(j, null);
          if (_equals_1) {
            _equals = true;
            insns.remove(i);
          }
        }
        if (!_equals) {
          if (j != i) {
            _equals = true;
            insns.insertBefore(i, j);
            insns.remove(i);
          }
        }
      }
      boolean _hasNext_1 = insn.hasNext();
      _while = _hasNext_1;
    }
  }
}
