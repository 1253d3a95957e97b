package mirevel.context;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Holds one instance of each class asked for. Code built by ContextBytecodeFactory takes its
 * arguments from here.
 */
public class Context {
	private static final Map<Class, Object> instances = new HashMap<Class, Object>();

	private Context() {
	}

	/**
	 * Creates the instance with the public no-argument constructor on the first request and hands
	 * back the same one on every later request.
	 */
	public static synchronized Object getInstance(Class c) {
		Object instance = instances.get(c);
		if (instance == null) {
			try {
				instance = c.getConstructor().newInstance();
			} catch (Exception e) {
				throw Exceptions.sneakyThrow(e);
			}
			instances.put(c, instance);
		}
		return instance;
	}
}
