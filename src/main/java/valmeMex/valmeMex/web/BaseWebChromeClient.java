/*
 * Adds nothing to WebChromeClient, so every callback keeps its default behavior.
 */
package valmeMex.valmeMex.web;

import android.webkit.WebChromeClient;

public class BaseWebChromeClient extends WebChromeClient {
}
