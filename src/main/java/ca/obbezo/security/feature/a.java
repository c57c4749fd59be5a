package ca.obbezo.security.feature;

import com.google.common.base.Preconditions;

/**
 * Null check of the argument that a constructor is given.
 */
final class a {

	static <T> T a(T reference) {
		return Preconditions.checkNotNull(reference);
	}

}
