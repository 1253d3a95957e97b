/*
 * Creates instances of generated classes that implement single-method interfaces by forwarding to
 * a chosen method. Each interface must first be registered through addInterface or
 * addBytecodeFactory; the matching BytecodeFactory then produces class bytes under a name from the
 * supplier. The bytes are defined in a dedicated OpenClassLoader built over the parent loader, and
 * the new class is instantiated either with no arguments or with the target object.
 */
package mirevel.asm;

import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.eclipse.xtext.xbase.lib.Functions;

/**
 * Instantiate implementations of single-method interfaces
 */
@SuppressWarnings("all")
public class InterfaceFactory {
  /**
   * Every generated or file-loaded class is defined in this loader, so its parent has to be able
   * to see the interfaces and target classes.
   */
  public final OpenClassLoader loader;
  
  private Functions.Function0<String> nameSupplier;
  
  /**
   * Keyed by interface class; a later put for the same interface replaces the earlier factory.
   */
  private final Map<Class,BytecodeFactory> factories = Maps.<Class, BytecodeFactory>newHashMap();
  
  public InterfaceFactory(final Functions.Function0<String> ns) {
    this(InterfaceFactory.class.getClassLoader(), ns);
  }
  
  public InterfaceFactory(final ClassLoader parent, final Functions.Function0<String> ns) {
    super();
    OpenClassLoader _openClassLoader = new OpenClassLoader(parent);
    this.loader = _openClassLoader;
    this.nameSupplier = ns;
  }
  
  /**
   * Add interfaces that we will support.
   */
  public void addInterface(final Class... interfaces) {
    // Each interface gets a default factory, replacing any factory previously set for it,
    // including one set through addBytecodeFactory.
    for (final Class c : interfaces) {
      BytecodeFactory _bytecodeFactory = new BytecodeFactory(c);
      this.factories.put(c, _bytecodeFactory);
    }
  }
  
  /**
   * Replace the BytecodeFactory used for interface c
   */
  public void addBytecodeFactory(final Class c, final BytecodeFactory fact) {
    this.factories.put(c, fact);
  }
  
  /**
   * Create a new implementation that calls a static method
   */
  public <T extends Object> T createStatic(final Class<T> inter, final Method m) throws Exception {
    Object _xblockexpression = null;
    {
      final String cname = this.nextClassName();
      // An interface that was never registered gives null here, and the dump call below then
      // throws NullPointerException.
      final BytecodeFactory f = this.factories.get(inter);
      final byte[] data = f.dumpStaticMethod(cname, m);
      Class<?> _defineClass = this.loader.defineClass(data);
      // Works because the static path emits a public no-argument constructor.
      _xblockexpression = (_defineClass.newInstance());
    }
    return ((T)_xblockexpression);
  }
  
  public <T extends Object> T createInstance(final Class<T> inter, final Method m, final Object instance) throws Exception {
    Object _xblockexpression = null;
    {
      final String cname = this.nextClassName();
      final BytecodeFactory f = this.factories.get(inter);
      final byte[] data = f.dumpInstanceMethod(cname, m);
      Class<?> _defineClass = this.loader.defineClass(data);
      // The generated constructor takes exactly the declaring class's type, so instance must be an
      // object of that class.
      Class<?>[] _newArrayList = { m.getDeclaringClass() };
      Constructor<?> _constructor = _defineClass.getConstructor(_newArrayList);
      Object[] _newArrayList_1 = { instance };
      _xblockexpression = (_constructor.newInstance(_newArrayList_1));
    }
    return ((T)_xblockexpression);
  }
  
  /**
   * Return the first public method named name.
   */
  static Method findPublicMethod(final String name, final Class c) throws Exception {
    // Only methods declared directly on c are searched, the first public one with a matching name
    // wins among overloads, and null is returned when none matches.
    Method[] _declaredMethods = c.getDeclaredMethods();
    for (final Method m : _declaredMethods) {
      {
        int _modifiers = m.getModifiers();
        boolean _isPublic = Modifier.isPublic(_modifiers);
        if (_isPublic) {
          String _name = m.getName();
          boolean _equals = _name.equals(name);
          if (_equals) {
            return m;
          }
        }
      }
    }
    return null;
  }
  
  private String nextClassName() {
    // The supplier has to give a fresh name each time, since every call defines a new class in the
    // same loader.
    return this.nameSupplier.apply();
  }
  
  /**
   * Load the class from classfile
   */
  public Class loadClassFile(final File file) throws Exception {
    // The class name is read from the file's bytes, not from the file name.
    byte[] _byteArray = Files.toByteArray(file);
    return this.loader.defineClass(_byteArray);
  }
}
