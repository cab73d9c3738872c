package com.ixdaria.http;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the request streams registered under one name and aborts a stream that has taken no
 * byte for its timeout. SO_TIMEOUT covers socket reads only; a write to a peer that stopped
 * reading would otherwise block forever.
 */
class Throttle extends TimerTask {
	
	private static final Timer timer = new Timer("Http-Throttle", true);
	
	// name -> Throttle
	private static final HashMap throttles = new HashMap();
	
	private final String name;
	
	// BufferedSocketOutput -> { timeout ms, bytes written at the last check that saw progress, time of that check }
	private final HashMap streams = new HashMap();
	
	private Throttle(String name) {
		
		this.name = name;
	}
	
	/**
	 * Watches out, a BufferedSocketOutput, until it is unregistered. A timeout of 0 or less means no
	 * limit, as for SO_TIMEOUT.
	 */
	static Throttle register(OutputStream out, String name, int timeout) {
		
		Throttle tr;
		synchronized (throttles) {
			
			tr = (Throttle) throttles.get(name);
			if (tr == null) {
				
				tr = new Throttle(name);
				throttles.put(name, tr);
				timer.schedule(tr, 1000, 1000);
			}
		}
		
		synchronized (tr.streams) {
			
			tr.streams.put(out, new long[] { timeout, ((BufferedSocketOutput) out).getCount(), System.currentTimeMillis() });
		}
		return tr;
	}
	
	void unregister(OutputStream out) {
		
		synchronized (streams) {
			
			streams.remove(out);
		}
	}
	
	@Override
	public void run() {
		
		long now = System.currentTimeMillis();
		ArrayList stalled = new ArrayList();
		synchronized (streams) {
			
			Iterator itr = streams.entrySet().iterator();
			while (itr.hasNext()) {
				
				Map.Entry entry = (Map.Entry) itr.next();
				BufferedSocketOutput out = (BufferedSocketOutput) entry.getKey();
				long[] watch = (long[]) entry.getValue();
				long count = out.getCount();
				if (count != watch[1]) {
					
					watch[1] = count;
					watch[2] = now;
				}
				else if (watch[0] > 0 && now - watch[2] >= watch[0]) {
					
					itr.remove();
					stalled.add(out);
				}
			}
		}
		
		for (int i = 0; i < stalled.size(); i++) {
			
			System.out.println(Logger.getPrefix() + "[" + name + ".Throttle] No data written for the timeout. Closing the connection.");
			((BufferedSocketOutput) stalled.get(i)).abort();
		}
	}
}
