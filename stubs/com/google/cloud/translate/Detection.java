// Stand-in for Google Cloud Translation's Detection (com.google.cloud:google-cloud-translate).
package com.google.cloud.translate;

public class Detection {
    private final String language;

    Detection(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
