/*
 * Routes named notifications to java.util.Observer listeners. Each notification name maps to one
 * Observable, which is created on first registration and removed from the map once its last
 * observer is removed. Posting looks up the Observable for the message's name and notifies its
 * observers synchronously on the posting thread, with the class lock held because every public
 * method is static synchronized.
 */
package com.lanvotec.notification;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * 按通知名称注册监听器并分发通知的工具
 */
public class NotificationCenter {

	/**
	 * Maps each name to its Observable; each Observable instance is stored under exactly one name,
	 * which removeEmptyObservables relies on.
	 */
	private static Hashtable<String, Observable> observables;
	
	static{
		observables = new Hashtable<String, Observable>();
	}
	
	/**
	 * 注册监听器
	 * @param observer 监听器
	 * @param notification 通知名称，为null时不注册
	 */
	public static synchronized final void addObserver(Observer observer, String notification){
		if(notification == null || observer == null)
			return;
		
		Observable observable = observables.get(notification);
		if(null == observable){
			// Always reports a change, since the standard Observable only notifies when marked
			// changed and nothing here marks it. The JVM's notifyObservers reads its own flag
			// rather than hasChanged(), so each post also marks the change.
			observable = new Observable(){

				@Override
				public boolean hasChanged() {
					return true;
				}

				@Override
				public void notifyObservers(Object arg) {
					setChanged();
					super.notifyObservers(arg);
				}
				
			};
		}
		// Observable ignores an observer it already holds, so registering again for the same name
		// changes nothing apart from the log line.
		observable.addObserver(observer);
		observables.put(notification, observable);
		KTLog.d("KTNotificationCenter", "Added Observer " + observer.getClass().getName() + " for " + notification);
	}
	
	/**
	 * 注销监听器
	 * @param observer 监听器
	 * @param notification 通知名称，为null时不注销
	 */
	public static synchronized final void removeObserver(Observer observer, String notification){
		if(notification == null || observer == null)
			return;
		
		Observable observable = observables.get(notification);
		if(observable != null){
			observable.deleteObserver(observer);
		}
		
		KTLog.d("KTNotificationCenter", "Removed Observer " + observer.getClass().getName() + " for " + notification);
		
		// Removing the last observer drops the name, so a later post for it does nothing and a
		// later add starts a fresh Observable.
		if(observable != null && observable.countObservers() == 0){
			observables.remove(notification);
		}
	}
	
	/**
	 * 移除所有注册的监听器
	 * @param observer
	 */
	public static synchronized final void removeObserver(Observer observer){
		if(observer == null)
			return;
		
		// Empty Observables are collected and removed only after the loop, because removing from
		// the Hashtable while iterating its values view would make the iterator fail.
		Collection<Observable> values = observables.values();
		ArrayList<Observable> emptyObservables = new ArrayList<Observable>();
		for(Iterator<Observable> it = values.iterator(); it.hasNext();){
			Observable observbale = it.next();
			observbale.deleteObserver(observer);
			if(observbale.countObservers() == 0){
				emptyObservables.add(observbale);
			}
		}
		
		KTLog.d("KTNotificationCenter", "Removed Observer " + observer.getClass().getName());
		
		removeEmptyObservables(emptyObservables);
	}
	
	private static void removeEmptyObservables(ArrayList<Observable> emptyObservables){
		if(null != emptyObservables && !emptyObservables.isEmpty()){
			for(Iterator<Observable> it = emptyObservables.iterator(); it.hasNext();){
				Observable observable = it.next();
				// Finds the name by identity and stops at the first match, since each Observable
				// sits under a single key.
				for(Enumeration<String> keys = observables.keys(); keys.hasMoreElements();){
					String key = keys.nextElement();
					if(observable == observables.get(key)){
						observables.remove(key);
						break;
					}
				}
			}
		}
	}

	/**
	 * 发布消息
	 * @param msg
	 */
	public static synchronized final void postNotification(EventMessage msg){
		if(msg == null)
			return;
		
		String event = msg.name;
		// Messages with a null or empty name are dropped, and so are names that have no observers.
		if(TextUtils.isEmpty(event))
			return;
		
		Observable observable = observables.get(event);
		if(observable != null){
			observable.notifyObservers(msg);
			KTLog.d("KTNotificationCenter", "Post Notification " + msg);
		}
	}
	
	/**
	 * 发布消息
	 * @param type
	 */
	public static synchronized final void postNotification(String type){
		if(TextUtils.isEmpty(type))
			return;
		// Wraps the name in an EventMessage, so observers receive an EventMessage from either
		// overload.
		EventMessage msg = new EventMessage(type);
		postNotification(msg);
	}
}
