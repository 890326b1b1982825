/*
 * Receives an activity's result code and data intent, without the request code.
 */
package valmeMex.valmeMex.generic;

import android.content.Intent;

public interface ActivityResultHandler {
    void onActivityResult(int resultCode, Intent data);
}
