// Stand-in for Google Cloud Translation's Translate (com.google.cloud:google-cloud-translate). See TranslateOptions.
package com.google.cloud.translate;

public interface Translate {
    Detection detect(String text);

    Translation translate(String text, TranslateOption... options);

    class TranslateOption {
        private TranslateOption() {
        }

        /**
         * Ignores the language, unlike the real option, which carries it.
         */
        public static TranslateOption sourceLanguage(String language) {
            return new TranslateOption();
        }

        public static TranslateOption targetLanguage(String language) {
            return new TranslateOption();
        }
    }
}
