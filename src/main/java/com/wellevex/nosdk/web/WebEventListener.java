/*
 * Receives intercepted web URLs with their extracted arguments, and close requests.
 */
package com.wellevex.nosdk.web;

import android.net.Uri;

import java.util.Map;

public interface WebEventListener {

    void onIntercept(Uri url, Map<String, String> args);

    void close();
}
