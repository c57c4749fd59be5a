package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableSet;

/**
 * Utility methods used in test cases.
 */
public class FeatureServiceTestUtils {

	public static final String FEATURE_ID1 = "featureId1";
	public static final String FEATURE_ID2 = "featureId2";
	public static final String FEATURE_ID3 = "featureId3";
	public static final String FEATURE_ID4 = "featureId4";
	public static final String FEATURE_NAME1 = "featureName1";
	public static final String FEATURE_NAME2 = "featureName2";
	public static final String FEATURE_NAME3 = "featureName3";
	public static final String FEATURE_NAME4 = "featureName4";
	public static final String FEATURE_PARAM = "featureParam";
	public static final String FEATURE_INSTANCE_PARAM = "featureInstanceParam";
	public static final String FAILURE_REASON = "failureReason";
	
	public static final ImmutableSet<String> SET_FEATURE_ID1 = ImmutableSet.of(FEATURE_ID1);
	//------------ Utility methods used in the tests ----------------//
	public static FeatureService.AuthorizedFeatureImpl newAuthorizedFeature(String featureId) {
		return new FeatureService.AuthorizedFeatureImpl(featureId, FEATURE_NAME1, FEATURE_PARAM, null, FEATURE_INSTANCE_PARAM, null, null);
	}
	
}
