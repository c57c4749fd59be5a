/*
 * Checks value types directly, without a service. Server status covers a single server, a cluster
 * and the empty offline status. The xor string helper is checked to undo itself. Revoke listeners,
 * denial reason codes and the all-authorized flag of a result are also tested.
 */
package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static ca.obbezo.security.feature.FeatureServiceTestUtils.*;
import static org.junit.Assert.*;

public class ValuesTest {

	/**
	 * Copies into a list so comparisons follow the order in which hosts are listed.
	 */
	private static List<String> list(java.util.Collection<String> hosts) {
		return ImmutableList.copyOf(hosts);
	}

	@Test
	public void singleServerListsItsHostAsOnlineOnlyWhenOnline() {
		// Arguments are package id, host and online flag.
		final LicenseServerStatusInfo online = new LicenseServerStatusInfo.SingleLicenseServerStatusInfo("p", "host1", true);
		final LicenseServerStatusInfo offline = new LicenseServerStatusInfo.SingleLicenseServerStatusInfo("p", "host2", false);
		assertEquals(ImmutableList.of("host1"), list(online.getOnlineHosts()));
		assertEquals(ImmutableList.of("host2"), list(offline.getHosts()));
		assertTrue(offline.getOnlineHosts().isEmpty());
		assertEquals("p", online.getActivePackageId());
	}

	@Test
	public void clusterNeedsTwoOnlineHostsAndTakesTheFirstPackageId() {
		final LicenseServerStatusInfo first = new LicenseServerStatusInfo.SingleLicenseServerStatusInfo(null, "h1", true);
		final LicenseServerStatusInfo second = new LicenseServerStatusInfo.SingleLicenseServerStatusInfo("p2", "h2", false);
		final LicenseServerStatusInfo third = new LicenseServerStatusInfo.SingleLicenseServerStatusInfo("p3", "h3", true);
		final LicenseServerStatusInfo two = new LicenseServerStatusInfo.ClusteredLicenseServerStatusInfo(ImmutableList.of(first, second));
		final LicenseServerStatusInfo three = new LicenseServerStatusInfo.ClusteredLicenseServerStatusInfo(ImmutableList.of(first, second, third));
		assertEquals(ImmutableList.of("h1", "h2"), list(two.getHosts()));
		// One online host of two is not enough; three, with h1 and h3 online, counts as online.
		assertFalse(two.isOnline());
		// The first member's package id is null, so the first non-null one, "p2", is used.
		assertEquals("p2", two.getActivePackageId());
		assertTrue(three.isOnline());
		assertEquals(ImmutableList.of("h1", "h3"), list(three.getOnlineHosts()));
		// A one-member cluster whose only package id is null reports null.
		assertNull(new LicenseServerStatusInfo.ClusteredLicenseServerStatusInfo(ImmutableList.of(first)).getActivePackageId());
		assertFalse(LicenseServerStatusInfo.EMPTY_OFFLINE_STATUS.isOnline());
		assertTrue(LicenseServerStatusInfo.EMPTY_OFFLINE_STATUS.getHosts().isEmpty());
	}

	@Test
	public void xorTwiceGivesBackTheInput() {
		// The input includes a non-ASCII character, so round-tripping is checked beyond plain
		// ASCII.
		assertEquals("feature é", XorStrings.xor(XorStrings.xor("feature é")));
	}

	@Test
	public void revokeTellsEachListenerAndALateOneAtOnce() {
		final FeatureService.AuthorizedFeatureImpl feature = newAuthorizedFeature(FEATURE_ID1);
		final List<FeatureService.AuthorizedFeature> told = new CopyOnWriteArrayList<>();
		feature.addRevokeListener(told::add);
		feature.revoke();
		assertEquals(ImmutableList.of(feature), told);
		// A listener added after revocation is told at once, giving the second entry.
		feature.addRevokeListener(told::add);
		assertEquals(ImmutableList.of(feature, feature), told);
	}

	@Test
	public void failuresAndResults() {
		assertEquals(DenialReasonCode.OTHER, new FeatureService.AuthorizationFailure(FEATURE_ID1, FEATURE_NAME1, FAILURE_REASON).getDenialReasonCode());
		// A null reason also maps to OTHER rather than throwing.
		assertEquals(DenialReasonCode.OTHER, new FeatureService.AuthorizationFailure(FEATURE_ID1, FEATURE_NAME1, null).getDenialReasonCode());
		final FeatureServices featureServices = FeatureServices.getInstance();
		final ImmutableSet<FeatureService.AuthorizedFeature> grants = ImmutableSet.<FeatureService.AuthorizedFeature>of(newAuthorizedFeature(FEATURE_ID1));
		final ImmutableList<FeatureService.AuthorizationFailure> failures = ImmutableList.of(new FeatureService.AuthorizationFailure(FEATURE_ID2, FEATURE_NAME2, FAILURE_REASON));
		// Null failures count as none, so the result is all authorized.
		assertTrue(featureServices.newAuthorizeFeaturesResult(grants, null).isAllAuthorized());
		assertFalse(featureServices.newAuthorizeFeaturesResult(grants, failures).isAllAuthorized());
		// With no grants, a result is not all authorized even though it has no failures.
		assertFalse(featureServices.newAuthorizeFeaturesResult(null, null).isAllAuthorized());
	}

}
