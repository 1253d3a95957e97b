package mirevel.asm;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * Builder for ASM transformations.
 */
@SuppressWarnings("all")
public class ClassTransformerBuilder {
  private ClassLoader loader;
  
  /**
   * Transformers are applied in the order they were added, each changing the same node in place.
   */
  private List<Procedures.Procedure1<ClassNode>> transformers;
  
  private PrintWriter debugWriter;
  
  /**
   * Create a transformer builder that loads using this class's classloader.
   */
  public ClassTransformerBuilder() {
    super();
    this.loader = ClassTransformerBuilder.class.getClassLoader();
    this.transformers = Lists.<Procedures.Procedure1<ClassNode>>newArrayList();
  }
  
  /**
   * Create a class transformer that loads using a specific classloader.
   */
  public ClassTransformerBuilder(final ClassLoader loader) {
    super();
    this.loader = loader;
    this.transformers = Lists.<Procedures.Procedure1<ClassNode>>newArrayList();
  }
  
  /**
   * Add a new transformer to process classes.
   */
  public ClassTransformerBuilder transformer(final Procedures.Procedure1<ClassNode> process) {
    ClassTransformerBuilder _xblockexpression = null;
    {
      this.transformers.add(process);
      _xblockexpression = (this);
    }
    return _xblockexpression;
  }
  
  /**
   * Add a new transformer using a Transformer class.
   */
  public ClassTransformerBuilder transformer(final Class<? extends Object> clazz) {
    ClassTransformerBuilder _xblockexpression = null;
    {
      try {
        // clazz needs an accessible no-argument constructor and must implement Procedure1,
        // otherwise the cast here throws.
        final Object processor = clazz.newInstance();
        this.transformers.add(((Procedures.Procedure1<ClassNode>) processor));
        return this;
      } catch (Exception _e) {
        throw Exceptions.sneakyThrow(_e);
      }
    }
  }
  
  /**
   * Add a new PrintWriter for debugging.
   */
  public ClassTransformerBuilder debug(final PrintWriter writer) {
    ClassTransformerBuilder _xblockexpression = null;
    {
      this.debugWriter = writer;
      _xblockexpression = (this);
    }
    return _xblockexpression;
  }
  
  /**
   * Create the class with name and return it.
   */
  public Class build(final String name) throws IOException {
    Class _xblockexpression = null;
    {
      // Reads the class file through the loader, transforms it, and defines the result in that
      // same loader.
      final ClassReader reader = this.readClass(name);
      final byte[] data = this.transformBytes(reader);
      _xblockexpression = BytecodeDump.defineClass(this.loader, data);
    }
    return _xblockexpression;
  }
  
  private ClassReader readClass(final String name) {
    try {
      {
        final String path = name.replace(".", "/");
        final String classfile = (path + ".class");
        // A null stream means the class was not found. ClassReader then fails, and the error is
        // rethrown unchecked.
        try (final InputStream in = this.loader.getResourceAsStream(classfile)) {
          return new ClassReader(in);
        }
      }
    } catch (Exception _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  /**
   * Transform the class data from the stream.
   */
  public Class build(final InputStream in) throws IOException {
    Class _xblockexpression = null;
    {
      final ClassReader reader = new ClassReader(in);
      final byte[] data = this.transformBytes(reader);
      _xblockexpression = BytecodeDump.defineClass(this.loader, data);
    }
    return _xblockexpression;
  }
  
  /**
   * Create a new class from the supplied classfile.
   */
  public Class build(final byte[] classdata) throws IOException {
    ByteArrayInputStream _byteArrayInputStream = new ByteArrayInputStream(classdata);
    return this.build(_byteArrayInputStream);
  }
  
  /**
   * Convert the class described by reader into a byte array using
   * the transform's that have been added to this builder.
   */
  private byte[] transformBytes(final ClassReader reader) {
    final ClassNode node = new ClassNode();
    reader.accept(node, 0);
    return this.transform(node);
  }
  
  /**
   * Convert the class described by node into a byte array using
   * the transform's that have been added to this builder.
   */
  public byte[] transform(final ClassNode node) {
    byte[] _xblockexpression = null;
    {
      // COMPUTE_MAXS recomputes stack and local sizes after transformers edit code, but not
      // frames.
      final ClassWriter rawout = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      ClassVisitor out = null;
      if (Objects.equal(this.debugWriter, null)) {
        out = rawout;
      } else {
        // The trace visitor prints each item and passes it on to rawout, so the bytes are the same
        // with debugging on.
        out = new TraceClassVisitor(rawout, this.debugWriter);
      }
      // All transformers run before writing. The node is changed in place, so transforming the
      // same node again reapplies them.
      for (final Procedures.Procedure1<ClassNode> t : this.transformers) {
        t.apply(node);
      }
      node.accept(out);
      _xblockexpression = (rawout.toByteArray());
    }
    return _xblockexpression;
  }
}
