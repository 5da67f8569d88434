/* Stand-in for the DataEye SDK's config listener (com.dataeye, outside code). */
package com.dataeye;

public interface ConfigParamsUpdateListener {
    void callback();
}
