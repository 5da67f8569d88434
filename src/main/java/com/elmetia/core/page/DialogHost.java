/*
 * Contract a CommunityPanel uses to hand its root view to a host and close it.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.view.View;

public interface DialogHost {

    void reset();

    void close(Context context);

    void setContent(View content);
}
