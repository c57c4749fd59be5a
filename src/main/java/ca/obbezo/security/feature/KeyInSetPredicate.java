package ca.obbezo.security.feature;

import com.google.common.base.Predicate;

import java.util.Set;

/**
 * Predicate that returns true if I'm given a key in a {@link Set}.
 */
final class KeyInSetPredicate implements
Predicate<String> {
	
	private Set featureIds;

	KeyInSetPredicate(Set featureIds) {
		super();
		this.featureIds = featureIds;
	}

	@Override
	public boolean apply(String featureId) {
		return this.featureIds.contains(featureId);
	}
	
}
