/*
 * Registry that sends events to tasks stored by name. addTask replaces any task that has the same
 * name, and eventTrigger runs each task whose type list contains the event.
 */
package net.pelvevik.android.core.events;

import java.util.HashMap;
import java.util.Map;

public final class EventManager {
    private final Map<String, EventTask> tasks = new HashMap<>();

    public void eventTrigger(EventType eventType) {
        // Tasks sit in a HashMap, so they run in no guaranteed order.
        for (EventTask task : tasks.values()) {
            if (task.isRelevantEvent(eventType)) {
                task.eventFunction(eventType);
            }
        }
    }

    public void addTask(EventTask eventTask) {
        tasks.put(eventTask.getName(), eventTask);
    }

    public void removeAllTasks() {
        tasks.clear();
    }

}
