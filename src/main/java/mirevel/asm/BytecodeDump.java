/*
 * Defines classes from raw class bytes in any given class loader by calling ClassLoader's
 * protected defineClass through reflection. The Method is located and made accessible once, when
 * the class is initialized, and reused on each call.
 */
package mirevel.asm;

import com.google.common.base.Objects;

import java.lang.reflect.Method;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * Expert in classdata magic.
 */
@SuppressWarnings("all")
public class BytecodeDump {
  /**
   * Picks the defineClass overload with three parameters whose second is int, which is
   * defineClass(byte[], int, int); this rules out defineClass(String, ByteBuffer,
   * ProtectionDomain) and the four-argument forms. That overload takes no name, so the class name
   * comes from the bytes.
   */
  private static Method defineClassM = new Functions.Function0<Method>() {
    public Method apply() {
      Method[] _declaredMethods = ClassLoader.class.getDeclaredMethods();
      final Functions.Function1<Method,Boolean> _function = new Functions.Function1<Method,Boolean>() {
        public Boolean apply(final Method m) {
          boolean _xblockexpression = false;
          {
            String _name = m.getName();
            final boolean namematch = Objects.equal(_name, "defineClass");
            boolean _xifexpression = false;
            if (namematch) {
              Class<? extends Object>[] _parameterTypes = m.getParameterTypes();
              int _size = _parameterTypes.length;
              boolean _equals = (_size == 3);
              boolean _and = false;
              if (!namematch) {
                _and = false;
              } else {
                _and = (namematch && _equals);
              }
              _xifexpression = _and;
            } else {
              _xifexpression = false;
            }
            final boolean argmatch = _xifexpression;
            boolean _xifexpression_1 = false;
            if (!argmatch) {
              _xifexpression_1 = false;
            } else {
              Class<? extends Object>[] _parameterTypes_1 = m.getParameterTypes();
              Class<? extends Object> _get = _parameterTypes_1[1];
              boolean _equals_1 = Objects.equal(_get, (int.class));
              _xifexpression_1 = (argmatch && _equals_1);
            }
            _xblockexpression = (_xifexpression_1);
          }
          return Boolean.valueOf(_xblockexpression);
        }
      };
      final Method m_1 = IterableExtensions.<Method>findFirst(((Iterable<Method>) Conversions.doWrapArray(_declaredMethods)), _function);
      // The method is protected in ClassLoader, so it must be made accessible before it can be
      // invoked on other loaders.
      m_1.setAccessible(true);
      return m_1;
    }
  }.apply();
  
  /**
   * Load the class data in byte[] to the classloader.
   */
  public static Class defineClass(final ClassLoader target, final byte[] classdata) {
    Class _xblockexpression = null;
    {
      try {
        int _size = classdata.length;
        // Offset 0 and the full array length define the whole array as one class; failures from
        // invoke, such as InvocationTargetException, are rethrown unchecked.
        return (Class) defineClassM.invoke(target, classdata, Integer.valueOf(0), Integer.valueOf(_size));
      } catch (Exception _e) {
        throw Exceptions.sneakyThrow(_e);
      }
    }
  }
}
