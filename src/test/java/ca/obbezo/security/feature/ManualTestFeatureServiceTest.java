/*
 * Drives the real window of ManualTestFeatureService by finding its buttons through the AWT window
 * list. A grant carries names built from the feature id. "Revoke all" revokes outstanding grants
 * and makes later requests fail until "Accept all" restores them. Each click swaps which of the
 * two buttons is enabled.
 */
package ca.obbezo.security.feature;

import com.google.common.collect.Iterables;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static ca.obbezo.security.feature.FeatureServiceTestUtils.*;
import static org.junit.Assert.*;

/** Drives the service's real dialog; needs a display (Xvfb). */
public class ManualTestFeatureServiceTest {

	@Test
	public void dialogRevokesAllAndAcceptsAllAgain() throws Exception {
		final ManualTestFeatureService service = new ManualTestFeatureService();
		final FeatureService.AuthorizedFeature grant = Iterables.getOnlyElement(service.authorizeFeatures(SET_FEATURE_ID1).getAuthorizedFeatures());
		assertEquals(FEATURE_ID1 + "_featurename", grant.getFeatureName());
		assertEquals(FEATURE_ID1 + "_featureparam", grant.getFeatureParameter());
		assertEquals(FEATURE_ID1 + "_featureinstanceparam", grant.getFeatureInstanceParameter());
		assertEquals("packageId", grant.getLicensePackageId());

		final JButton revokeAll = button("Revoke all");
		final JButton acceptAll = button("Accept all");
		assertTrue(revokeAll.isEnabled());
		assertFalse(acceptAll.isEnabled());
		// invokeAndWait runs the click on the event thread and returns once it is done, so the
		// asserts that follow see its effects.
		SwingUtilities.invokeAndWait(revokeAll::doClick);
		assertTrue(grant.isRevoked());
		assertFalse(service.authorizeFeatures(SET_FEATURE_ID1).isAllAuthorized());
		assertFalse(revokeAll.isEnabled());
		assertTrue(acceptAll.isEnabled());

		SwingUtilities.invokeAndWait(acceptAll::doClick);
		assertTrue(service.authorizeFeatures(SET_FEATURE_ID1).isAllAuthorized());
		assertTrue(revokeAll.isEnabled());
		assertFalse(acceptAll.isEnabled());
	}

	private static JButton button(String text) {
		// Searches every open window, because the test holds no reference to the dialog.
		for (Window window : Window.getWindows()) {
			final JButton button = button(window, text);
			if (button != null) {
				return button;
			}
		}
		// Fails the test when no visible component carries the text.
		throw new AssertionError(text + " not shown");
	}

	/**
	 * Depth-first search through nested containers that returns the first button with exactly this
	 * text, or null when none matches.
	 */
	private static JButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && text.equals(((JButton) component).getText())) {
				return (JButton) component;
			}
			final JButton button = component instanceof Container ? button((Container) component, text) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}

}
