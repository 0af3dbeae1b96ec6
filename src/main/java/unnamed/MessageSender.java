package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Queues requests, groups sms requests into batches and hands results to the gateway sink.
 */
public abstract class MessageSender extends WorkerThread {

	// requests to send
	private Vector pending = new Vector();
	public static Object wakeLock = new Object();
	public Gateway sink;
	public boolean stopped = false;

	public MessageSender(Gateway sink) {
		this.sink = sink;
	}

	public int getPendingCount() {
		return this.pending.size();
	}

	public void clearQueue() {
		this.pending.removeAllElements();
	}
	
	/**
	 * Add a request.
	 */
	public void addMessage(HttpRequest m, boolean wake, int addMode) {
		if (cancelled) { return; }
		if (addMode == 1) {
			this.pending.insertElementAt(m, 0);
		} else {
			this.pending.addElement(m);
		}
		if (wake) { synchronized(wakeLock) { wakeLock.notifyAll(); } }		
	}
    
	/**
	 * Send a batch of messages.
	 */
	public boolean sendBatch(Vector msgs) {
		
		boolean success = false;

		String batch = null;
		// The first request carries the joined batch text while sending, then gets its own data
		// back.
		HttpRequest req = (HttpRequest)msgs.elementAt(0);
		String single = req.data;
		HttpRequest [] requests = null;

		// if batching, just combine the msgs, otherwise select
		// the only one
		if (msgs.size() > 1) {
			requests = new HttpRequest[msgs.size()];
			StringBuffer aggregate = new StringBuffer();
			for(int j = 0;j<requests.length;j++) {
				requests[j] = (HttpRequest)msgs.elementAt(j);
				aggregate.append(requests[j].data);
				// Items are joined with " & ", the separator splitAddresses later splits on.
				if (j < requests.length - 1) { aggregate.append(" & "); }
			}
			req.data = aggregate.toString();
		}
		else { requests = new HttpRequest[] { req }; }

		batch = this.fetchResponse(req);
		// retry up to two more times
		for(int j = 2;j>0 && batch == null;j--) {
			this.releaseResources();
			WorkerThread.sleep(3000);
			batch = this.fetchResponse(req);
		}

		// restore data to original
		req.data = single;

		if (batch != null) {
			if (batch.length() > 0) {
				success = dispatchBatch(requests, batch);					
			} else if (req.data.indexOf(Gateway.TAG_END) != -1) {
				this.sink.refreshView();
			} else {
				for (int j = 0;j<requests.length;j++) { this.sink.onResult(requests[j].data,"",requests[j].payload); }
			}
		} else {
			// Failed sends not tagged end or replace reset the sink's state and refresh it.
			if (req.data.indexOf(Gateway.TAG_END) == -1 && req.data.indexOf(Gateway.TAG_REPLACE) == -1) {
				this.sink.updateState(0,null);
				this.sink.refresh();
			} else if (this.sink != null) { for (int j = 0;j<requests.length;j++) { this.sink.onResult(requests[j].data,null,requests[j].payload); } }
		}

		System.gc();

		return success;
	
	}

	private boolean dispatchBatch(HttpRequest [] requests, String batch) {
		boolean success = false;
		Vector addresses = new Vector();
		Hashtable addrToData = new Hashtable();
		// A single non-sms request maps the whole response to its own target; everything else is
		// split per address.
		if (requests.length == 1 && requests[0].contentType.indexOf("sms") == -1) {
			addresses = new Vector();
			String addr = (Gateway.resolveTarget(batch,requests[0].contentType));
			addresses.addElement(addr);
			addrToData.put(addr,batch);
		} else {
			this.splitAddresses(batch,addresses,addrToData);
		}

		// try to narrow down what this was...
		for(int j = 0;j<requests.length;j++) {
			try {
				String addr = Gateway.resolveTarget(requests[j].data,requests[j].contentType);
				String d = batch; // whole response unless an address matches

				if (addr != null) {
					d = (String)addrToData.get(addr);
				}

				// A TRANSIENT response goes to every request with no match of its own.
				if (d == null && batch.indexOf("TRANSIENT") != -1) { d = batch; }
				if (d != null) {
					if (addr != null) {
						 addrToData.remove(addr);
						 addresses.removeElement(addr);
					}

					// Any one clean response marks the batch as sent, but a false from onResult
					// clears it again.
					if (d.indexOf(Gateway.ERR_NOT_FOUND) == -1 && d.indexOf(Gateway.ERR_FAILED) == -1 && d.indexOf(Gateway.ERR_RETRY) == -1) success = true;
					if (!(this.sink.onResult(requests[j].data,d,requests[j].payload))) { success = false; }
				}
			} catch (Throwable t) {
			}
		}

		// report the responses no request was matched to
		for(int i = 0;i<addresses.size();i++) {
			String d = (String)addrToData.get(addresses.elementAt(i));
			if (d != null && d.indexOf(Gateway.ERR_FAILED) == -1)
				success = true;
			try {
				if (requests.length == 1) {
					this.sink.onResult(requests[0].data,d,requests[0].payload);
				} else {
				 	this.sink.onResult("",d,null);
				}
			} catch (Throwable t) { t.printStackTrace(); }
		}

		return success;
	}

	public abstract String fetchResponse(HttpRequest req);

	private void splitAddresses(String batch,Vector addresses, Hashtable addrToData) {
		// find out the addresses of everyone in this batch
		boolean quoted = false;
		int lastAddrStart = 0;
	
		// split on '&' outside of quotes
		for(int c = 0;c<batch.length();c++) {
			if (batch.charAt(c) == '"') { quoted = !quoted;}
			if (batch.charAt(c) == '&' && !quoted) {
				// Assumes a space on each side of '&': c - 1 drops the space before, c + 2 skips
				// the one after.
				String addr = batch.substring(lastAddrStart,c - 1);
				String fixed = Gateway.resolveTarget(addr,"sms");
				if (fixed != null) {
					if (addrToData.get(fixed) == null) {
						addresses.addElement(fixed);
						addrToData.put(fixed,addr);
					} else {
						// A repeated address gets a "000" suffix so the second response is kept
						// under its own key.
						addresses.addElement(fixed + "000");
						addrToData.put(fixed + "000",addr);
					}
				}
				lastAddrStart = c + 2;
			}
		}

		// last message address
		if (!quoted) {
			String addr = batch.substring(lastAddrStart,batch.length());
			String fixed = Gateway.resolveTarget(addr,"sms");
			if (fixed != null) {
				if (addrToData.get(fixed) == null) {
					addresses.addElement(fixed);
					addrToData.put(fixed,addr);
				} else {
					addresses.addElement(fixed + "000");
					addrToData.put(fixed + "000",addr);
				}
			}
		}
	}

	// process requests and get delivery response
	public void process() {
	
		HttpRequest r = null;

		boolean lastSent = false;
		
		// Batch size of 1 turns batching off.
		if (!AppState.batchEnabled || AppState.batchSize < 1) { AppState.batchSize = 1; }
		
		while (!cancelled && !stopped) {

			lastSent = false;
			Vector send = new Vector();
			while (!cancelled && this.pending.size() > 0 && this.sink.isReady()) {
				r = (HttpRequest)this.pending.firstElement();
				// batch sms requests (other than REFRESH) when the batch size allows it
				if (r.contentType.equals("application/vnd.wv.csp.sms") && !r.data.equals("REFRESH") && AppState.batchSize >  1) {
					// add to batch
					if (send.size() < AppState.batchSize) {
						this.pending.removeElementAt(0);send.addElement(r);
						// Keep collecting while requests remain; the batch is sent when it is full
						// or the queue runs dry.
						if (this.pending.size() > 0) continue;
					}
					// deliver
					if (send.size() > 0) { lastSent = this.sendBatch(send);send.removeAllElements(); }
				} else {
					// deliver final batch first
					if (send.size() > 0) { lastSent = this.sendBatch(send);send.removeAllElements();continue; }

					// deliver nonbatch
					this.pending.removeElementAt(0);
					// REFRESH is answered locally and never sent.
					if (r.data.equals("REFRESH")) { this.sink.onResult("","REFRESH",null);lastSent = false; }
					else {
						send.addElement(r);lastSent = this.sendBatch(send);send.removeAllElements();
					}
				}
			}

			if (!cancelled) {	
				// refresh once the queue is drained after a send, otherwise wait for more requests
				if (lastSent && this.getPendingCount() == 0) { this.sink.refresh(); }
				else {
					for (int k = send.size() - 1;k >= 0;k--) { this.pending.insertElementAt(send.elementAt(k),0); }
					synchronized(wakeLock) { if (this.getPendingCount() == 0 || !this.sink.isReady()) { try { wakeLock.wait(); } catch (InterruptedException e) {} } }
				}
			}
		}

		try {
			this.releaseResources();
		} catch (Throwable tt) {

		}
		this.sink = null;
	}

	public void cancel() {
		this.stopped = true;
		// Setting the flag before waking makes the loop exit through the stopped flag; the sink is cleared once the loop has ended.
		this.pending.removeAllElements();
		synchronized(wakeLock) { wakeLock.notifyAll(); }
	}
	
	public abstract void releaseResources();
	
}
