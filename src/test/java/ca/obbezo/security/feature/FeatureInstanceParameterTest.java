/*
 * Checks that a FeatureInstanceParameter reads its value in the background. It answers the default
 * until the read completes, then keeps the last value it read through later denials and service
 * errors.
 */
package ca.obbezo.security.feature;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static ca.obbezo.security.feature.FeatureServiceTestUtils.FEATURE_ID1;
import static org.junit.Assert.*;

public class FeatureInstanceParameterTest {

	private final FakeService service = new FakeService();
	private final FeatureServices featureServices = FeatureServices.getInstance();

	@Test
	public void parameterStartsAtTheDefaultThenKeepsTheLastValueRead() throws Exception {
		// The closed gate holds the first authorize call, so get() must still return the default
		// 3.
		service.gate = new CountDownLatch(1);
		service.instanceParam = "7";
		final FeatureInstanceParameter<Integer> parameter = featureServices.featureInstanceParameterBuilder(service, FEATURE_ID1, Integer.class).defaultValue(3).build();
		assertEquals(Integer.valueOf(3), parameter.get());
		service.gate.countDown();
		// The grant is released once the value has been read, so a non-empty released list shows
		// the read finished.
		FakeService.waitFor(() -> !service.released.isEmpty());
		assertEquals(Integer.valueOf(7), parameter.get());
		assertEquals(service.granted, service.released);

		final FeatureInstanceParameterImpl<Integer> impl = (FeatureInstanceParameterImpl<Integer>) parameter;
		service.instanceParam = "8";
		service.denied.add(FEATURE_ID1);
		impl.refresh();
		service.failing = true;
		impl.refresh();
		// The denial and the failure both leave 7; the new value "8" is never read.
		assertEquals(Integer.valueOf(7), parameter.get());

		assertEquals(Integer.valueOf(0), featureServices.newZeroFeatureInstanceParameter().get());
	}

}
