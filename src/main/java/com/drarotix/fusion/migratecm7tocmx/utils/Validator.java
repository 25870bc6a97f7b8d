package com.drarotix.fusion.migratecm7tocmx.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class Validator {
    private Validator() {}

    // An absolute http or https URL with a host
    public static boolean isValidInventoryUrl(String url) {
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // Letters, digits, '-' and '_' only
    public static boolean isValidApiKey(String apiKey) {
        return apiKey.matches("[A-Za-z0-9_-]+");
    }
}
