/*
 * Result channel from models to presenters: a Bundle payload or a display message.
 */
package com.wellevex.platform.model;

import android.os.Bundle;

public interface ModelCallback {
    void onSuccess(Bundle success);
    void onFailure(String failure);
}
