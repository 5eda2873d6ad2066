/*
 * Record naming a document, an option and a URL. The constructor stores the URL encoded with
 * URLEncoder's single-argument form, which uses the platform default charset, so getUrl returns
 * the encoded text.
 */
package com.sytarex.android.chat;

import java.net.URLEncoder;

public class ViewPDF{
    String name;
    String option;
    String url;

    public ViewPDF() {
    }

    public ViewPDF(String name, String option, String url) {
        this.name = name;
        this.option = option;
        this.url = URLEncoder.encode(url);
    }

    public String getName() {
        return name;
    }

    public String getOption() {
        return option;
    }

    public String getUrl() {
        return url;
    }

    public static final String OPTION_URL = "url";
}
