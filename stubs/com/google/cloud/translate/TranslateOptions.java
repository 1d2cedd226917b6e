// Stand-in for Google Cloud Translation's TranslateOptions (com.google.cloud:google-cloud-translate): there
// is no translation service here, so the service it builds takes every text to be in the device's
// language and gives it back unchanged. The API key is kept as given.
package com.google.cloud.translate;

import java.util.Locale;

public class TranslateOptions {
    private final String apiKey;

    private TranslateOptions(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Translate getService() {
        return new Translate() {
            @Override
            public Detection detect(String text) {
                return new Detection(Locale.getDefault().getLanguage());
            }

            @Override
            public Translation translate(String text, TranslateOption... options) {
                return new Translation(text);
            }
        };
    }

    public static class Builder {
        private String apiKey;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public TranslateOptions build() {
            return new TranslateOptions(apiKey);
        }
    }
}
