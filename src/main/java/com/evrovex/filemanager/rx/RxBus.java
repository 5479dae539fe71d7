/*
 * Process-wide event bus: post pushes any object into one serialized PublishSubject, and
 * toObservable gives each subscriber only events of one class, from the moment it subscribes
 * onward.
 */
package com.evrovex.filemanager.rx;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * RxBus 的事件管理(1.数据类型 2.发送消息和接收消息)
 */
public class RxBus {
    /**
     * 发送消息实例化对象
     */
    private static volatile RxBus mInstance;
    private final Subject<Object> bus;

    private RxBus() {
        bus = PublishSubject.create().toSerialized();
    }

    /**
     * 单例RxBus
     *
     * @return RxBus实例
     */
    public static RxBus getInstance() {
        // Reads the volatile field once into a local; the lock is taken only while the instance is
        // still null.
        RxBus rxBus = mInstance;
        if (rxBus == null) {
            synchronized (RxBus.class) {
                rxBus = mInstance;
                if (rxBus == null) {
                    rxBus = new RxBus();
                    mInstance = rxBus;
                }
            }
        }

        return rxBus;
    }

    /**
     * 发送一个新的事件
     *
     * @param o 消息内容
     */
    public void post(Object o) {
        bus.onNext(o);
    }

    /**
     * 根据传递的 eventType 类型返回特定类型(eventType)的 被观察者(接收传过来的数据)
     *
     * @param eventType 消息类型(通过 Class.class 传递进来的）
     * @param <T>       不具体指定类型，通过调用时候指定
     * @return
     */
    public <T> Flowable<T> toObservable(Class<T> eventType) {
        // DROP discards events that arrive while a subscriber has not requested more.
        return bus.ofType(eventType).toFlowable(BackpressureStrategy.DROP);
    }

}
