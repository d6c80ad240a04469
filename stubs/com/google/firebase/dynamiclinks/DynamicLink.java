// Stand-in for Firebase Dynamic Links' DynamicLink and its builders: the long link carries every parameter as a query
// parameter of the domain prefix; the short link is the prefix plus a digest of the long link (4 characters for
// suffix 2, SHORT; 17 otherwise).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike Firebase Dynamic Links, which asks its service for the short link and may fail, the short
 * link here is built on the device and the task always succeeds. The same parameters always give
 * the same short link, since the digest is a name-based UUID of the long link.
 */
public final class DynamicLink {

    public static final class Builder {
        private final Map<String, String> parameters = new LinkedHashMap<>();
        private String domainUriPrefix;

        public Builder setLink(Uri link) {
            parameters.put("link", link.toString());
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            parameters.putAll(androidParameters.parameters);
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            parameters.putAll(iosParameters.parameters);
            return this;
        }

        public Builder setItunesConnectAnalyticsParameters(ItunesConnectAnalyticsParameters itunesParameters) {
            parameters.putAll(itunesParameters.parameters);
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            Uri.Builder longLink = Uri.parse(domainUriPrefix).buildUpon();
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                longLink.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
            String digest = UUID.nameUUIDFromBytes(longLink.build().toString().getBytes(Charset.forName("UTF-8")))
                    .toString().replace("-", "");
            return Tasks.forResult(new ShortDynamicLink(
                    Uri.parse(domainUriPrefix + "/" + digest.substring(0, suffix == 2 ? 4 : 17))));
        }
    }

    public static final class AndroidParameters {
        private final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final AndroidParameters built = new AndroidParameters();

            public Builder(String packageName) {
                built.parameters.put("apn", packageName);
            }

            public AndroidParameters build() {
                return built;
            }
        }
    }

    public static final class IosParameters {
        private final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final IosParameters built = new IosParameters();

            public Builder(String bundleId) {
                built.parameters.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                built.parameters.put("isi", appStoreId);
                return this;
            }

            public IosParameters build() {
                return built;
            }
        }
    }

    public static final class ItunesConnectAnalyticsParameters {
        private final Map<String, String> parameters = new LinkedHashMap<>();

        public static final class Builder {
            private final ItunesConnectAnalyticsParameters built = new ItunesConnectAnalyticsParameters();

            public Builder setProviderToken(String providerToken) {
                built.parameters.put("pt", providerToken);
                return this;
            }

            public Builder setAffiliateToken(String affiliateToken) {
                built.parameters.put("at", affiliateToken);
                return this;
            }

            public Builder setCampaignToken(String campaignToken) {
                built.parameters.put("ct", campaignToken);
                return this;
            }

            public ItunesConnectAnalyticsParameters build() {
                return built;
            }
        }
    }
}
