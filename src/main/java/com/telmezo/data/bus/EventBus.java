package com.telmezo.data.bus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's event bus: one serialized PublishSubject per queue. Events can be published from any
 * thread, are delivered on the publishing thread (unless the subscriber uses observeOn) and are
 * never replayed to later subscribers.
 */
public class EventBus {

    private final Map<EventQueue<?>, Subject<Object>> _subjects = new HashMap<>();

    public <T> Observable<T> queue(EventQueue<T> queue) {
        @SuppressWarnings("unchecked")
        Observable<T> observable = (Observable<T>) (Observable<?>) _subject(queue);
        return observable;
    }

    public <T> void publish(EventQueue<T> queue, T event) {
        _subject(queue).onNext(event);
    }

    private synchronized Subject<Object> _subject(EventQueue<?> queue) {
        Subject<Object> subject = _subjects.get(queue);
        if (subject == null) {
            subject = PublishSubject.create().toSerialized();
            _subjects.put(queue, subject);
        }
        return subject;
    }
}
