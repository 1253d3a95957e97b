/*
 * Applies pluggable class transformers to class files, chosen by the annotations on each class.
 * The shared instance is built once: it loads every class name the ExtentionLoader lists under
 * "ClassTransformer", and for each records the descriptors of those of its annotations that
 * AnnotationExtensions.getAnnotatedAnnotations reports as carrying TransformerBinding. For a
 * parsed class, bindings finds which known binding descriptors appear among its runtime-visible
 * annotations. transformers then makes a new instance of each transformer whose bindings are all
 * present, and apply runs them in turn on the same ClassNode; transform adds reading and writing
 * the bytes.
 */
package mirevel.asm;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.MapExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import mirevel.asm.annotations.TransformerBinding;
import mirevel.util.AnnotationExtensions;
import mirevel.util.ExtentionLoader;

@SuppressWarnings({ "all", "serial", "unchecked" })
public class TransformerRegistry implements Procedure1<ClassNode> {
  // Union of the binding descriptors of all transformers; annotations outside it are ignored when
  // matching a class.
  private Set<String> bindings;
  
  // Maps each transformer class to the descriptors it requires; a transformer with no binding
  // annotation maps to an empty set.
  private Map<Class,Set<String>> transformers;
  
  private TransformerRegistry(final Set<String> bindings, final Map<Class,Set<String>> transformers) {
    super();
    this.bindings = bindings;
    this.transformers = transformers;
  }
  
  // Example: a class annotated with A and B where only A's descriptor "Lx/A;" is a known binding
  // yields {"Lx/A;"}; annotations with class retention are not in visibleAnnotations, so they
  // never count.
  private Set<String> bindings(final ClassNode cn) {
    final Function1<AnnotationNode,String> _function = new Function1<AnnotationNode,String>() {
      public String descriptorOf(final AnnotationNode it) {
        return it.desc;
      }
      @Override
      public String apply(final AnnotationNode p) {
        return descriptorOf(p);
      }
    };
    // ASM leaves visibleAnnotations null for a class with no runtime-visible annotation.
    List<AnnotationNode> _annotations = cn.visibleAnnotations == null ? CollectionLiterals.<AnnotationNode>emptyList() : cn.visibleAnnotations;
    List<String> _map = ListExtensions.<AnnotationNode, String>map(_annotations, _function);
    final Function1<String,Boolean> _function_1 = new Function1<String,Boolean>() {
      public Boolean isBinding(final String it) {
        return Boolean.valueOf(TransformerRegistry.this.bindings.contains(it));
      }
      @Override
      public Boolean apply(final String p) {
        return isBinding(p);
      }
    };
    Iterable<String> _filter = IterableExtensions.<String>filter(_map, _function_1);
    return IterableExtensions.<String>toSet(_filter);
  }
  
  // A transformer is chosen when b contains every one of its descriptors, so one with an empty set
  // matches any class. Run order follows the HashMap's iteration order, not the order the loader
  // listed the names in.
  private List<Procedure1<ClassNode>> transformers(final Set<String> b) {
    final ArrayList<Procedure1<ClassNode>> list = CollectionLiterals.<Procedure1<ClassNode>>newArrayList();
    final Procedure2<Class,Set<String>> _function = new Procedure2<Class,Set<String>>() {
      public void instantiate(final Class c, final Set<String> bds) {
        try {
          if (b.containsAll(bds)) {
            // A fresh instance is made on every call, so each transformed class gets new
            // transformer objects; the class needs an accessible no-argument constructor and must
            // implement Procedure1, or the cast fails.
            Object _newInstance = c.newInstance();
            list.add(((Procedure1<ClassNode>) _newInstance));
          }
        } catch (Exception _e) {
          // sneakyThrow rethrows the checked reflection exception without wrapping, so callers see
          // the original exception type.
          throw Exceptions.sneakyThrow(_e);
        }
      }
      @Override
      public void apply(final Class p, final Set<String> p2) {
        instantiate(p, p2);
      }
    };
    MapExtensions.<Class,Set<String>>forEach(this.transformers, _function);
    return list;
  }
  
  public byte[] transform(final InputStream is) {
    try {
      byte[] _xblockexpression = null;
      {
        final ClassNode cn = new ClassNode();
        final ClassReader cr = new ClassReader(is);
        // Flags 0 keep debug information and frames as read into the tree.
        cr.accept(cn, 0);
        // The chosen transformers change cn in place, and the modified tree is what gets
        // serialized.
        this.apply(cn);
        _xblockexpression = ASMExtensions.toByteArray(cn);
      }
      return _xblockexpression;
    } catch (Exception _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  @Override
  public void apply(final ClassNode cn) {
    Set<String> _bindings = this.bindings(cn);
    List<Procedure1<ClassNode>> _transformers = this.transformers(_bindings);
    for (final Procedure1<ClassNode> t : _transformers) {
      t.apply(cn);
    }
  }
  
  // Built once while this class is initialized; an exception, such as ClassNotFoundException for a
  // listed name, escapes from static initialization and surfaces as ExceptionInInitializerError.
  public static TransformerRegistry instance = new Functions.Function0<TransformerRegistry>() {
    public TransformerRegistry create() {
      try {
        TransformerRegistry _xblockexpression = null;
        {
          final HashSet<String> allBindings = new HashSet<String>();
          final HashMap<Class,Set<String>> table = new HashMap<Class,Set<String>>();
          ExtentionLoader loader = ExtentionLoader.load("ClassTransformer");
          Class<? extends TransformerRegistry> _class = TransformerRegistry.class;
          ClassLoader cl = _class.getClassLoader();
          for (Iterator iterator = loader.iterator(); iterator.hasNext();) {
            final String name = (String) iterator.next();
            {
              // Transformer classes are resolved through the registry's own class loader, so they
              // must be visible to it.
              final Class<?> t = cl.loadClass(name);
              Annotation[] _annotations = t.getAnnotations();
              Set<Annotation> _annotatedAnnotations = AnnotationExtensions.getAnnotatedAnnotations(_annotations, TransformerBinding.class, true);
              final HashSet<String> bindings = new HashSet<String>();
              for (final Annotation annotation : _annotatedAnnotations) {
                Class<? extends Annotation> _annotationType = annotation.annotationType();
                // Descriptor form such as "Lpkg/Name;" matches AnnotationNode.desc, which is what
                // bindings compares against.
                String _descriptor = Type.getDescriptor(_annotationType);
                bindings.add(_descriptor);
              }
              table.put(t, bindings);
              allBindings.addAll(bindings);
            }
          }
          _xblockexpression = new TransformerRegistry(allBindings, table);
        }
        return _xblockexpression;
      } catch (Exception _e) {
        throw Exceptions.sneakyThrow(_e);
      }
    }
    public TransformerRegistry apply() {
      return create();
    }
  }.create();
}
