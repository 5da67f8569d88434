/* Stand-in for the update SDK's callback (com.excelliance.kxqp.sdk, outside code). */
package com.excelliance.kxqp.sdk;

public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
