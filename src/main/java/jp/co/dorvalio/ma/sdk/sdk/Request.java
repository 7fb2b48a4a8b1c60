/*
 * Holds a raw ad URL and produces the URL to fetch by replacing each %%IFA%% macro with the
 * advertising ID from an optional provider.
 */
package jp.co.dorvalio.ma.sdk.sdk;

class Request {
    private final String rawUrl;
    private AdIdProvider adIdProvider;

    public Request(String url) {
        rawUrl = url;
    }

    String getUrl() {
        // The URL is rebuilt on every call, so a provider set later, or an ID fetched later, is
        // reflected. For example, "?ifa=%%IFA%%" becomes "?ifa=" when no provider is set.
        return new RequestUrlConverter(rawUrl, adIdProvider).convert();
    }

    void setAdIdProvider(AdIdProvider adIdProvider) {
        this.adIdProvider = adIdProvider;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Request {\n");
        builder.append("  rawUrl = ").append(rawUrl).append("\n");
        // Printing also calls the provider through getUrl.
        builder.append("  Url    = ").append(getUrl()).append("\n");
        builder.append("}\n");
        return builder.toString();
    }

    private static class RequestUrlConverter {
        private static final String IFA_MACRO = "%%IFA%%";

        private final String url;
        private final AdIdProvider adIdProvider;

        RequestUrlConverter(String rawUrl, AdIdProvider adIdProvider) {
            this.url = rawUrl;
            this.adIdProvider = adIdProvider;
        }

        String convert() {
            return macroConvert(this.url);
        }

        private String macroConvert(String url) {
            String ret;
            if (adIdProvider == null) {
                ret = url.replace(IFA_MACRO, "");
            } else {
                // String.replace substitutes every occurrence of the macro, not only the first.
                ret = url.replace(IFA_MACRO, adIdProvider.provide());
            }
            return ret;
        }
    }
}
