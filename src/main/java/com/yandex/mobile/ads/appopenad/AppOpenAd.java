/*
 * Wraps an ad controller for an app-open ad: each public call first runs the thread checker, then
 * forwards to the controller. Loading and showing are not done in place but posted to the task
 * runner as lambdas, while other setters reach the controller directly. The controller is built
 * once in the constructor through a ControllerFactory.
 */
package com.yandex.mobile.ads.appopenad;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.impl.BaseAd;
import com.yandex.mobile.ads.impl.ControllerCreator;
import com.yandex.mobile.ads.impl.AdController;
import com.yandex.mobile.ads.impl.TaskRunner;
import com.yandex.mobile.ads.impl.ThreadChecker;
import com.yandex.mobile.ads.impl.ControllerFactory;
import com.yandex.mobile.ads.impl.Logger;

final class AppOpenAd extends BaseAd {

    private final TaskRunner taskRunner;

    // Checked at the start of every public call.
    private final ThreadChecker threadChecker;

    private final AdController<AppOpenAdEventListener> adController;

    AppOpenAd(Context context) {
        super(context);
        this.taskRunner = new TaskRunner();
        this.threadChecker = new ThreadChecker(context);
        this.threadChecker.check();
        this.adController = new ControllerFactory(new ControllerCreator()).create(context);
    }

    private void showIfLoaded() {
        // The loaded state is read only when the posted task runs, not when show() is called; if
        // the ad is still not loaded, nothing is shown and only a log line is written.
        if (this.adController.isLoaded()) {
            this.adController.show();
        } else {
            Logger.log("Failed to show not loaded ad", new Object[0]);
        }
    }

    private void loadAdInternal(AdRequest adRequest) {
        this.adController.loadAd(adRequest);
    }

    public void destroy() {
        this.threadChecker.check();
        // Posted load and show tasks are cancelled before the controller is destroyed, since those
        // tasks call into the controller.
        this.taskRunner.cancelAll();
        this.adController.destroy();
    }

    public boolean isLoaded() {
        this.threadChecker.check();
        return this.adController.isLoaded();
    }

    public void loadAd(AdRequest adRequest) {
        this.threadChecker.check();
        // The lambda captures the request and passes it to the controller only when the runner
        // executes the task.
        this.taskRunner.post(() -> loadAdInternal(adRequest));
    }

    public void setAdUnitId(String adUnitId) {
        this.threadChecker.check();
        this.adController.setAdUnitId(adUnitId);
    }

    public void setAppOpenAdEventListener(AppOpenAdEventListener appOpenAdEventListener) {
        this.threadChecker.check();
        this.adController.setEventListener(appOpenAdEventListener);
    }

    void setShouldOpenLinksInApp(final boolean shouldOpenLinksInApp) {
        this.threadChecker.check();
        this.adController.setShouldOpenLinksInApp(shouldOpenLinksInApp);
    }

    public void show() {
        this.threadChecker.check();
        this.taskRunner.post(() -> showIfLoaded());
    }
}
