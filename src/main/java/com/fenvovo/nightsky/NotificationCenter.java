/*
 * A process-wide publish and subscribe hub. Observers register for a message name, and postMessage
 * calls each still-live observer registered under exactly that name, synchronously on the caller's
 * thread. Observers are held through weak references, so registering does not keep them alive.
 * References to collected observers are removed at the start of every post.
 */
package com.fenvovo.nightsky;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationCenter {

    /* IMPLEMENTATOR INTERFACES */
    public interface Observer {
        public void onNotificationReceived(Object sender, String message, Object userData);
    }

    /* STATIC FIELDS */
    private static NotificationCenter instance = null;

    /* DYNAMIC FIELDS */
    private HashMap<String,ArrayList<WeakReference<Observer>>> observers = new HashMap<String, ArrayList<WeakReference<Observer>>>();

    /* STATIC METHODS */
    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    /* METHODS */
    private void cleanObservers() {

        // Remove all weak references to null (already deleted) objects
        Iterator<Map.Entry<String,ArrayList<WeakReference<Observer>>>> iter = this.observers.entrySet().iterator();
        // Only dead references are removed; a message name whose list becomes empty stays in the
        // map.
        while (iter.hasNext()) {
            Map.Entry<String, ArrayList<WeakReference<Observer>>> current = iter.next();
            ArrayList<WeakReference<Observer>> toRemove = new ArrayList<WeakReference<Observer>>();
            for (WeakReference<Observer> reference: current.getValue()) {
                if (reference.get() == null) {
                    toRemove.add(reference);
                }
            }
            // WeakReference does not override equals, so removeAll drops these exact reference
            // objects.
            current.getValue().removeAll(toRemove);
        }

    }

    public void registerObserver(Observer observer, String forMessage) {
        // HashMap accepts a null key, so null works as a message name.
        if (!this.observers.containsKey(forMessage)) {
            this.observers.put(forMessage, new ArrayList<WeakReference<Observer>>());
        }
        // Registering the same observer twice for one name adds two references, and the observer
        // is then called twice per post.
        this.observers.get(forMessage).add(new WeakReference(observer));
    }

    /**
     * Registers under the null message name, so the observer gets the messages posted with a null
     * name.
     */
    public void registerObserver(Observer observer) {
        this.registerObserver(observer, null);
    }

    public void postMessage(Object sender, String message, Object userData) {
        this.cleanObservers();
        if (this.observers.containsKey(message)) {
            // Observers are called in the order they registered.
            for (WeakReference<Observer> current: this.observers.get(message)) {
                Observer observer = current.get();
                // A reference can be cleared between the pruning above and this read, so it is
                // checked again.
                if (observer != null) {
                    observer.onNotificationReceived(sender, message, userData);
                }
            }
        }
    }

    public void postMessage(Object sender, String message) {
        this.postMessage(sender, message, null);
    }

}
