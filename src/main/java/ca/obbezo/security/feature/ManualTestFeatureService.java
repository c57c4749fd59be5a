/*
 * Answers feature requests according to a mode that is switched by hand in a small dialog. The
 * first authorize call builds and shows the dialog. After that, each call either grants every
 * requested id with placeholder names and remembers those grants, or rejects every id. Pressing
 * Revoke all revokes the last remembered grants and switches to rejecting, while Accept all
 * switches back to granting. Releasing does nothing, the available feature lists are empty, the
 * pool size is fixed, and the package id and server status are null.
 */
package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Feature service controlled by hand through a dialog that accepts or rejects all requests.
 */
public class ManualTestFeatureService implements FeatureService
{
    private static final Logger LOGGER = Logger.getLogger(ManualTestFeatureService.class.getName());

    enum Mode {
        ACCEPT_ALL_REQUESTS,
        REJECT_ALL
    }
    /**
     * Starts in accepting mode, so requests are granted until Revoke all is pressed.
     */
    private Mode mode = Mode.ACCEPT_ALL_REQUESTS;

    /**
     * Holds only the grants from the latest accepting call. Each accepting call replaces it, and
     * Revoke all revokes just these.
     */
    private ImmutableSet<AuthorizedFeatureImpl> authorizedFeatures;

    private JDialog dialog;
    private JButton revokeAllButton;
    private JButton acceptAllButton;

    @Override
    public AuthorizeFeaturesResult authorizeFeatures(Set<String> featureIds) throws FeatureServiceException {
        // Access parameters are not used by this service, so null is passed.
        return authorizeFeatures(featureIds, null);
    }

    @Override
    public AuthorizeFeaturesResult authorizeFeatures(Set<String> featureIds, Set<String> accessParameters) throws FeatureServiceException {
        // The dialog is built only on the first request; later calls reuse it.
        if (dialog == null)
        {
            dialog = new JDialog();
            dialog.setTitle("Manual Test Feature Service");

            revokeAllButton = new JButton("Revoke all");
            revokeAllButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    LOGGER.info("revoking all features");
                    // Revokes the grants from the latest accepting call, then rejects all further
                    // requests until Accept all is pressed.
                    for (AuthorizedFeatureImpl f : authorizedFeatures)
                    {
                        f.revoke();
                    }
                    mode = Mode.REJECT_ALL;
                    updateButtons();
                }
            });

            acceptAllButton = new JButton("Accept all");
            acceptAllButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    mode = Mode.ACCEPT_ALL_REQUESTS;
                    updateButtons();
                }
            });

            JPanel p = new JPanel();
            p.add(revokeAllButton);
            p.add(acceptAllButton);
            dialog.getContentPane().add(p);

            dialog.pack();
            dialog.setLocationRelativeTo(null);
            // Sets each button's enabled state from the current mode before showing, so only the
            // button that changes the mode is active.
            updateButtons();
            dialog.setVisible(true);
        }
        switch (mode)
        {
            case ACCEPT_ALL_REQUESTS:
                ImmutableSet.Builder<AuthorizedFeatureImpl> builder = new ImmutableSet.Builder<AuthorizedFeatureImpl>();
                for (String featureId : featureIds)
                {
                    // Each grant's name and parameters are derived from the id by adding suffixes;
                    // for example, id a gives name a_featurename and parameter a_featureparam.
                    builder.add(new AuthorizedFeatureImpl(featureId, featureId + "_featurename", featureId + "_featureparam", "packageId", featureId + "_featureinstanceparam", null, null));
                }
                authorizedFeatures = builder.build();
                return new AuthorizeFeaturesResultImpl(authorizedFeatures, ImmutableSet.<AuthorizationFailure>of());
            case REJECT_ALL:
                ImmutableSet.Builder<FeatureService.AuthorizationFailure> failuresbuilder = new ImmutableSet.Builder<FeatureService.AuthorizationFailure>();
                for (String featureId : featureIds)
                {
                    // Each rejection is derived from the id; for example, id a fails with name
                    // a_Name and reason a_failurereason.
                    failuresbuilder.add(new FeatureService.AuthorizationFailure(featureId, featureId + "_Name", featureId + "_failurereason"));
                }
                return new AuthorizeFeaturesResultImpl(ImmutableSet.<AuthorizedFeature>of(), failuresbuilder.build());
            default:
                // Not reached while mode holds one of the two defined values, which is every value
                // it is assigned.
                throw new RuntimeException("unknown state " + mode);
        }
        
    }

    private void updateButtons() {
        // Exactly one button is enabled at a time: Revoke all while accepting, Accept all while
        // rejecting.
        revokeAllButton.setEnabled(mode == Mode.ACCEPT_ALL_REQUESTS);
        acceptAllButton.setEnabled(mode == Mode.REJECT_ALL);
    }

    @Override
    public void releaseFeatures(Iterable<? extends AuthorizedFeature> authorizedFeatures) throws FeatureServiceException {
        // do nothing.  In this service, releasing features does not have any effect.
    }

    @Override
    public ImmutableSet<String> getAvailableFeatureIds() throws FeatureServiceException {
        return ImmutableSet.of();
    }

    @Override
    public ImmutableSet<LicenseFeatureInfo> getAvailableFeatures() throws FeatureServiceException {
        return ImmutableSet.of();
    }

    @Override
    public Long getPoolSizeForFeature(String featureId) {
        // fixed pool value of 100
        return 100l;
    }

    @Override
    public String getActivePackageId() throws FeatureServiceException {
        return null;
    }

    @Override
    public LicenseServerStatusInfo getLicenseServerStatus() throws FeatureServiceException {
        return null;
    }
}
