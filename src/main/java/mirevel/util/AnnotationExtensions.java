package mirevel.util;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class AnnotationExtensions {

	/**
	 * Returns those of the annotations whose type carries marker. When recursive, an annotation
	 * also counts when marker is reached through the annotations on its type, at any depth.
	 */
	public static Set<Annotation> getAnnotatedAnnotations(Annotation[] annotations,
			Class<? extends Annotation> marker, boolean recursive) {
		Set<Annotation> result = new LinkedHashSet<Annotation>();
		for (Annotation annotation : annotations) {
			if (carries(annotation.annotationType(), marker, recursive, new HashSet<Class<?>>())) {
				result.add(annotation);
			}
		}
		return result;
	}

	// Each annotation type is looked at once, since the java.lang.annotation types annotate
	// themselves.
	private static boolean carries(Class<? extends Annotation> type, Class<? extends Annotation> marker,
			boolean recursive, Set<Class<?>> seen) {
		if (type.isAnnotationPresent(marker)) {
			return true;
		}
		if (!recursive || !seen.add(type)) {
			return false;
		}
		for (Annotation annotation : type.getAnnotations()) {
			if (carries(annotation.annotationType(), marker, true, seen)) {
				return true;
			}
		}
		return false;
	}
}
