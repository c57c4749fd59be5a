/*
 * Runs a command-line check of the feature ids given as arguments against a
 * ManualTestFeatureService. It first checks args[0] through a single FeatureHolder whose revoke
 * listener prints each revocation. It then acquires every argument through a
 * ReacquiringMultipleFeatureHolder and prints whether each is held and its parameter read as a
 * String. Both holders are released before exiting, and at least one argument is required.
 */
import ca.obbezo.security.feature.FeatureHolder;
import ca.obbezo.security.feature.FeatureService;
import ca.obbezo.security.feature.FeatureServices;
import ca.obbezo.security.feature.ManualTestFeatureService;
import ca.obbezo.security.feature.ReacquiringMultipleFeatureHolder;

/**
 * Checks and holds the feature ids given on the command line through a ManualTestFeatureService.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		final FeatureService service = new ManualTestFeatureService();
		final FeatureServices featureServices = FeatureServices.getInstance();

		// The null is the access-parameter set; the tests pass a set such as "v2" in this position
		// and see it forwarded to the service.
		final FeatureHolder holder = featureServices.newFeatureHolder(service, args[0], null, new FeatureService.RevokeListener() {
			@Override
			public void featureRevoked(FeatureService.AuthorizedFeature feature) {
				System.out.println(feature.getFeatureId() + " revoked");
			}
		});
		holder.checkFeature();
		System.out.println(args[0] + " checked");

		final ReacquiringMultipleFeatureHolder features = featureServices.newReacquiringMultipleFeatureHolder(service, args);
		features.acquireAllFeatures();
		for (String featureId : args) {
			System.out.println(featureId + ": held=" + features.hasFeature(featureId)
				+ ", parameter=" + features.getFeatureParam(featureId, String.class, null));
		}

		features.releaseAllFeatures();
		holder.releaseFeature();
		// Exits explicitly: the manual service shows a Swing window, as its test drives, and an
		// open window keeps the JVM running after main returns.
		System.exit(0);
	}

}
