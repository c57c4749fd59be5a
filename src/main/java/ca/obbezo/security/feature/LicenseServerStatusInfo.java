/*
 * Describes the state of license servers: whether they count as online, which hosts exist and
 * which are online, and the active package id. A shared offline constant reports nothing. The
 * single-server form wraps one optional host with one online flag. The clustered form combines
 * member infos, concatenating their host lists and requiring at least two online hosts to count as
 * online.
 */
package ca.obbezo.security.feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public interface LicenseServerStatusInfo {
    /**
     * Shared constant that reports offline, no hosts and no active package id.
     */
    static final LicenseServerStatusInfo EMPTY_OFFLINE_STATUS = new LicenseServerStatusInfo() {
        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public Collection<String> getHosts() {
            return Collections.emptyList();
        }

        @Override
        public Collection<String> getOnlineHosts() {
            return Collections.emptyList();
        }

        @Override
        public String getActivePackageId() {
            return null;
        }
    };

    boolean isOnline();
    Collection<String> getHosts();
    Collection<String> getOnlineHosts();
    String getActivePackageId();

    class SingleLicenseServerStatusInfo implements LicenseServerStatusInfo
    {
        private final String host;
        private final boolean online;
        private final String activePackageId;

        public SingleLicenseServerStatusInfo(String activePackageId, String host, boolean online) {
            this.activePackageId = activePackageId;
            this.host = host;
            this.online = online;
        }

        public String getActivePackageId() {
            return activePackageId;
        }

        public boolean isOnline() {
            return online;
        }

        /**
         * A null host yields an empty list rather than a list holding null; otherwise the result
         * is a fixed-size one-element list.
         */
        public Collection<String> getHosts() {
            if (host != null)
            {
                return Arrays.asList(host);
            }
            else
            {
                return Collections.emptyList();
            }
        }

        public Collection<String> getOnlineHosts() {
            // When online, the online hosts are the same as all hosts, so an online server with a
            // null host still reports none.
            if (online)
            {
                return getHosts();
            }
            else
            {
                return Collections.emptyList();
            }
        }
    }

    class ClusteredLicenseServerStatusInfo implements LicenseServerStatusInfo
    {
        private final Collection<LicenseServerStatusInfo> infos;

        public ClusteredLicenseServerStatusInfo(final Collection<LicenseServerStatusInfo> infos) {
            this.infos = infos;
        }

        public String getActivePackageId() {
            // Takes the first non-null package id in the order of infos; later members are not
            // consulted.
            for (LicenseServerStatusInfo info : infos) {
                if (info.getActivePackageId() != null) {
                    return info.getActivePackageId();
                }
            }
            return null;
        }

        public boolean isOnline() {
            // Needs two or more online hosts across all members, whatever each member's own
            // isOnline says. With three single-host members of which two are online, this is true;
            // with only one online, it is false.
            return getOnlineHosts().size() >= 2;
        }

        public Collection<String> getHosts() {
            // Builds a fresh list on each call; a host listed by several members appears once per
            // member.
            Collection<String> hosts = new ArrayList<String>();
            for (LicenseServerStatusInfo info : infos) {
                hosts.addAll(info.getHosts());
            }
            return hosts;
        }

        public Collection<String> getOnlineHosts()
        {
            Collection<String> hosts = new ArrayList<String>();
            for (LicenseServerStatusInfo info : infos)
            {
                hosts.addAll(info.getOnlineHosts());
            }
            return hosts;
        }
    }
}
