/*
 * A single shared PublishSubject serves as the bus. toSerialized lets post be called from several
 * threads, and events posted while nobody subscribes are dropped.
 */
package p3;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 事件总线：post 的事件交给此刻订阅了它类型的观察者
 */
public class RxBus {

    static final RxBus DEFAULT = new RxBus();
    final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        // Filters by runtime class, so subtypes of type also pass.
        return bus.ofType(type);
    }
}
