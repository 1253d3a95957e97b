/*
 * Supplies class names built from a fixed prefix and a counter that rises by one per call.
 */
package mirevel.asm;

import org.eclipse.xtext.xbase.lib.Functions;

@SuppressWarnings("all")
public class ClassNameGen implements Functions.Function0<String> {
  private String prefix;
  
  private int counter = 1;
  
  public ClassNameGen(final String prefix) {
    super();
    this.prefix = prefix;
  }
  
  public String apply() {
    String _xblockexpression = null;
    {
      // With prefix "p", the first two calls return "p.proxy1" and "p.proxy2".
      final int id = this.counter;
      this.counter++;
      _xblockexpression = (((this.prefix + ".") + "proxy") + Integer.valueOf(id));
    }
    return _xblockexpression;
  }
}
