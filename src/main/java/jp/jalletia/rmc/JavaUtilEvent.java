/*
 * Queues HTTP events from any thread and hands them to native handlers when event_proc is called.
 * Each push method wraps one event kind and its arguments in an EventElement and appends it to the
 * shared queue under a lock on that queue. event_proc drains the queue in FIFO order on the
 * calling thread and casts the params back to match each kind.
 */
package jp.jalletia.rmc;

import java.util.LinkedList;

public class JavaUtilEvent
{
	enum EVENT
	{
		HTTP_RESPONCE,
		HTTP_RECEIVE_DATA,
		HTTP_FINISH,
		HTTP_ERROR,
	};
	
	/**
	 * Immutable pair of event kind and argument array; params is null for HTTP_FINISH, whose
	 * handler takes no arguments.
	 */
	static class EventElement
	{
		public EventElement(EVENT _event, Object[] _params)
		{
			this.event = _event;
			this.params = _params;
		}
		
		public final EVENT event;
		public final Object[] params;
	};

	public static void pushHttpResponce(int status_code)
	{
		// The int is autoboxed to Integer, which event_proc casts back and unboxes.
		push(new EventElement(EVENT.HTTP_RESPONCE, new Object[]{status_code}));
	}
	
	public static void pushHttpReceiveData(byte[] data)
	{
		push(new EventElement(EVENT.HTTP_RECEIVE_DATA, new Object[]{data}));
	}
	
	public static void pushHttpFinish()
	{
		push(new EventElement(EVENT.HTTP_FINISH, null));
	}
	
	public static void pushHttpError(String title, String msg)
	{
		push(new EventElement(EVENT.HTTP_ERROR, new Object[]{title, msg}));
	}
	
	private static void push(EventElement element)
	{
		synchronized(event_queue_)
		{
			event_queue_.addLast(element);
		}
	}
	
	/**
	 * Handlers run while the lock is held, so other threads' pushes block until the drain ends; a
	 * handler pushing on this thread re-enters the lock and its event is handled in this same
	 * loop.
	 */
	public static void event_proc()
	{
		synchronized(event_queue_)
		{
			while(!event_queue_.isEmpty())
			{
				EventElement el = event_queue_.removeFirst();
				switch(el.event)
				{
					case HTTP_RESPONCE:
						eventHttpResponce((Integer)(el.params[0]));
						break;
					case HTTP_RECEIVE_DATA:
						eventHttpReceiveData((byte[])(el.params[0]));
						break;
					case HTTP_FINISH:
						eventHttpFinish();
						break;
					case HTTP_ERROR:
						eventHttpError((String)(el.params[0]), (String)(el.params[1]));
						break;
					default:
						assert(false);
				}
			}
		}
	}

	private native static void eventHttpResponce(int status_code);
	private native static void eventHttpReceiveData(byte[] data);
	private native static void eventHttpFinish();
	private native static void eventHttpError(String title, String msg);
	/**
	 * Every read and write of this list happens inside synchronized on the list itself.
	 */
	private static LinkedList<EventElement> event_queue_ = new LinkedList<EventElement>();
}
