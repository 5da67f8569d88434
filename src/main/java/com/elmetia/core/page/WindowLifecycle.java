/*
 * Base lifecycle for pages shown through LoginDialogBuilder managers, with started, paused and
 * canceled flags. start runs onStart once until a show call resets started. pause blocks show
 * calls and start until resume. cancel is final: it drops both managers, so later show calls do
 * nothing. Request tags collected with addRequestTag are cancelled through NetRequests on both
 * pause and cancel, and observed EventMessages are forwarded to onNotify.
 */
package com.elmetia.core.page;

import android.view.animation.Animation;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.net.request.NetRequests;
import com.elmetia.widget.LoginDialogBuilder;
import com.elmetia.widget.Controller;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class WindowLifecycle implements Observer {
    
    private LoginDialogBuilder rootManager;
    private LoginDialogBuilder secondaryManager;
    /**
     * Created on first use and never emptied here, so each cancelRequests call cancels every tag
     * added so far.
     */
    private ArrayList<Integer> requestTagList;
    private boolean started;
    private boolean paused;
    private boolean canceled;

    abstract protected void onStart();

    synchronized protected void addRequestTag(int tag) {
        if (requestTagList == null) {
            requestTagList = new ArrayList<Integer>();
        }
        requestTagList.add(tag);
    }

    protected void onNotify(EventMessage message) {
    }

    public WindowLifecycle(LoginDialogBuilder rootManager) {
        this(rootManager, null);
    }

    public WindowLifecycle(LoginDialogBuilder rootManager, LoginDialogBuilder secondaryManager) {
        this.rootManager = rootManager;
        this.secondaryManager = secondaryManager;
    }

    synchronized public void show(Controller w, Animation in, Animation out) {
        // A tab shows its root page: setRootInPanel makes it the only page of panel 0.
        setRootInPanel(w, in, out, 0);
    }

    synchronized public void showInPanel(Controller w, Animation in, Animation out, int panel) {
        // Does nothing once canceled or while paused. Any panel other than 0 uses secondaryManager, which
        // may be null from the one-argument constructor.
        if (!canceled && !paused && rootManager != null) {
            LoginDialogBuilder m = panel == 0 ? rootManager : secondaryManager;
            // Unlike setRootInPanel, this calls showPage on the chosen manager instead of setup.
            m.showPage(AppContext.getContext(), w, in, out);
            // Clearing started lets the next start() call run onStart again for the newly shown
            // page.
            started = false;
        }
    }

    synchronized public void setRootInPanel(Controller w, Animation in, Animation out, int panel) {
    	if (!canceled && !paused && rootManager != null) {
            LoginDialogBuilder m = panel == 0 ? rootManager : secondaryManager;
            m.setup(AppContext.getContext(), w, in, out);
            started = false;
        }
    }

    protected void onCancel() {
        KTLog.v(getClass().getSimpleName(), "LifeCycle.Canceled");
        if (this instanceof Observer) {
            NotificationCenter.removeObserver((Observer) this);
        }
        cancelRequests();
    }
    
    synchronized public void cancel() {
        canceled = true;
        started = false;
        rootManager = null;
        secondaryManager = null;
        // The flags are set and the managers dropped before onCancel, so subclass overrides
        // already see the canceled state.
        onCancel();
    }

    synchronized public void start() {
        // onStart runs when not yet started, or after cancel, and never while paused.
        if ((!started || canceled) && !paused) {
            started = true;
            onStart();
            KTLog.v(getClass().getSimpleName(), "LifeCycle.Started");
        }
    }

    protected void onPause() {
        KTLog.v(getClass().getSimpleName(), "LifeCycle.OnPause");
        cancelRequests();
    }

    /**
     * Not synchronized, unlike show and start; setting paused makes those calls do nothing until
     * resume.
     */
    public void pause() {
        paused = true;
        onPause();
    }

    protected void onResume() {
        KTLog.v(getClass().getSimpleName(), "LifeCycle.OnResume");
    }

    public void resume() {
        // Only clears the flag; neither start nor any show call is repeated here.
        paused = false;
        onResume();
    }

    protected void cancelRequests() {
        if (requestTagList != null) {
            synchronized (requestTagList) {
                for (int tag : requestTagList) {
                    // Each stored tag is the int that NetRequests.send returned for that request.
                    NetRequests.cancel(tag);
                    if (KTLog.isLogOn()) {
                        KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromRouter(tag=" + tag + ",thread=" + Thread.currentThread().getName() + ")");
                    }
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof EventMessage) {
            EventMessage message = (EventMessage) data;
            onNotify(message);
        }
    }
}
