package ca.obbezo.security.feature;

public interface ReacquiringFeatureHolderFactory {
    /**
     * FeatureServices implements this, and its two-argument overload passes a null reacquirePeriodSeconds.
     */
    ReacquiringFeatureHolder newReacquiringFeatureHolder(FeatureService service, String featureId, Integer reacquirePeriodSeconds);
}
