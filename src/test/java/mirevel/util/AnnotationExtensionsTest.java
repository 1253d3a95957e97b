/*
 * Checks getAnnotatedAnnotations on a class annotated with Bound, Indirect and Deprecated, where
 * only the type of Bound carries TransformerBinding directly.
 */
package mirevel.util;

import static org.junit.Assert.assertEquals;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import mirevel.asm.TransformerRegistryTest.Bound;
import mirevel.asm.annotations.TransformerBinding;

import org.junit.Test;

public class AnnotationExtensionsTest {

	/** Reaches TransformerBinding only through Bound. */
	@Bound
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Indirect {
	}

	@Bound
	@Indirect
	@Deprecated
	static class Target {
	}

	@Test
	public void recursiveSearchAlsoFindsMarkerOnTheAnnotationsOfTheType() {
		Annotation[] annotations = Target.class.getAnnotations();
		assertEquals("[Bound]", names(AnnotationExtensions.getAnnotatedAnnotations(annotations, TransformerBinding.class, false)));
		// With recursion Indirect counts too, because its type carries Bound, whose type carries
		// TransformerBinding; Deprecated reaches it at no depth and stays out.
		assertEquals("[Bound, Indirect]", names(AnnotationExtensions.getAnnotatedAnnotations(annotations, TransformerBinding.class, true)));
	}

	private static String names(Iterable<Annotation> annotations) {
		List<String> names = new ArrayList<String>();
		for (Annotation a : annotations) {
			names.add(a.annotationType().getSimpleName());
		}
		// Sorting by simple name keeps the result independent of the order in which annotations
		// are returned.
		names.sort(null);
		return names.toString();
	}
}
