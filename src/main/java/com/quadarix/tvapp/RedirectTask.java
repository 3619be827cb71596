/*
 * Posted by JsInterface.redirectHandler to call the page's redirectHandle with 'true' and the URL
 * inside a single-quoted script string.
 */
package com.quadarix.tvapp;

class RedirectTask implements Runnable {

    private final String redirectUrl;
    final JsInterface owner;

    RedirectTask(JsInterface jsinterface, String s) {
        super();
        owner = jsinterface;
        redirectUrl = s;
    }

    public void run() {
        owner.webView.loadUrl("javascript:redirectHandle('true','" + jsStringContent(redirectUrl) + "')");
    }

    private static String jsStringContent(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
