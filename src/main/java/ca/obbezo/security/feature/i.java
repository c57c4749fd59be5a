package ca.obbezo.security.feature;

/**
 * Stand-in for the decoder of this package's hidden strings: it decodes nothing and returns its
 * argument unchanged.
 */
final class i {

	static String a_4(String s) {
		return s;
	}

}
