/*
 * Keeps the names in LiveData, so the screen's observer hears each time the list is set, and the
 * list survives configuration changes along with the view model. Every read and every write makes
 * a copy, so a list a caller edits is never the one the observers hold.
 */
package com.obmeren.obd.ui.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the DTC screen's commands that have not reported yet. The screen shows its progress
 * dialog while the list is not empty.
 */
public class DtcCommandListViewModel extends ViewModel {

    private final MutableLiveData<List<String>> startedCommand = new MutableLiveData<>();

    /**
     * A mutable copy: the caller removes finished names and sets the list back.
     */
    public List<String> getStartedCommand() {
        List<String> commands = startedCommand.getValue();
        return commands == null ? new ArrayList<String>() : new ArrayList<>(commands);
    }

    public void setStartedCommand(List<String> commands) {
        // setValue works only on the main thread. The copy keeps later edits to the argument out
        // of the stored list.
        startedCommand.setValue(new ArrayList<>(commands));
    }

    public void clearCommands() {
        startedCommand.setValue(new ArrayList<String>());
    }

    public void setObserverStartedCommand(LifecycleOwner owner, Observer<List<String>> observer) {
        startedCommand.observe(owner, observer);
    }
}
