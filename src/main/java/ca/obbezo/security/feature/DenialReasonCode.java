package ca.obbezo.security.feature;

/**
 * Why a feature was denied, as read from an {@link FeatureService.AuthorizationFailure}'s reason.
 */
public enum DenialReasonCode {
	/** Rejected by {@link FeatureServices#checkMaintenanceDates}: released after its maintenance date. */
	RELEASED_AFTER_MAINTENANCE_DATE,
	/** Any other reason. */
	OTHER;

	public static DenialReasonCode fromString(String reason) {
		if (reason != null && reason.contains("because it was released after the maintenance date for that feature.")) {
			return RELEASED_AFTER_MAINTENANCE_DATE;
		}
		return OTHER;
	}
}
