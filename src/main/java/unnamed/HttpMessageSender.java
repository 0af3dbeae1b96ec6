package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class HttpMessageSender extends MessageSender {

	public FetchTask activeTask;
	public Object responseLock = new Object();
	public boolean hostResolved = false;

	public HttpMessageSender(Gateway sink) {
		super(sink);
	}

	/**
	 * Synchronized so only one fetch runs at a time; returns null on timeout or failure.
	 */
	public synchronized String fetchResponse(final HttpRequest request) {
		
			try {
				// replace/cancel requests with an array payload are answered without sending
				if ((request.data.indexOf(Gateway.TAG_REPLACE) != -1 || request.data.indexOf(Gateway.TAG_CANCEL) != -1) && request.payload != null && !(request.payload instanceof String)) {
					// Replaces the two-element array payload with its second element before
					// answering from the request itself.
					request.payload = ((Object[])request.payload)[1];
					
					return request.getText();
				}

				this.activeTask = new FetchTask(request);

				activeTask.start();

				try {
					// Waits at most the configured timeout, or 25 seconds when it is -1; the
					// isDone check avoids waiting after the task already finished.
					synchronized(responseLock) {
						long limit = HttpRequest.timeout == -1 ? 25000 : HttpRequest.timeout;
						long end = System.currentTimeMillis() + limit;
						while (!activeTask.isDone()) {
							long left = limit == 0 ? 0 : end - System.currentTimeMillis();
							if (limit != 0 && left <= 0) break;
							responseLock.wait(left);
						}
					}
				} catch (InterruptedException e) {}

				// On timeout the streams are closed from another thread so the task's blocked read
				// can end.
				if (!activeTask.isDone()) {
					releaseResources();
					return null;
				}

				byte [] ret = activeTask.getResult();
				if (ret == null) return null;
				return Gateway.decode(ret);
			} finally {
				this.releaseResources();
			}
	}

	public void releaseResources() {
		if (this.activeTask != null) {
			this.activeTask.closeStreams();
		}
	}
	
	public void wakeWaiter() {
		synchronized(responseLock) { 
			responseLock.notifyAll();
		}	
	}

	/**
	 * Sends one request over a socket and reads the response.
	 */
	public class FetchTask extends WorkerThread {

		public HttpRequest request;

		byte[] response = null;

		public FetchTask(HttpRequest request) {
			this.request = request;
		}
					
		public void process() {

			connect();

			if (connection != null) {
				try {
					// Data that itself starts with "http" is used as the request URL.
					sendRequest(request.contentType, request.data, request.data.startsWith("http") ? request.data : request.url);
					if (readStatusOk() && !WorkerThread.cancelled) response = readBody();
				} catch (Throwable tt) {
					tt.printStackTrace();
					response = null;
				} finally {
					closeStreams();
				}
			} else {
				response = null;
			}

			// Set before waking so the waiter's isDone check sees the result.
			done = true;
			wakeWaiter();
		}

		boolean done = false;
		SocketConnection connection = null;
		OutputStream out = null;
		InputStream in = null;
		byte [] buffer = new byte [1024];
		boolean atEnd = false;

		public boolean isDone() { return this.done; }
		public byte [] getResult() { return this.response; }

		public void cancel() {
			// Writing after close only forces an exception on a blocked peer; both errors are
			// ignored.
			if (this.cancelled) {
				if (this.out != null) {
					try { this.out.close();	} catch (IOException iioo) {}	
					try { this.out.write(new byte [] { 10,10 }); } catch (Exception ee) {}
				}
				releaseResources();						
			}
		}
		
		
		public void closeStreams() {
			// Closing runs on a new thread so a close that blocks does not stall the caller.
			new Thread() {
				public FetchTask task = FetchTask.this;
				public void run() {
					try { if (task.in != null) { task.in.close(); task.in = null; } } catch (Throwable t){}
					try { if (task.out != null) { task.out.close();	task.out = null; } } catch (Throwable t) {}
					try { if (task.connection != null) { task.connection.close(); task.connection = null; } } catch (Throwable t) { task.connection = null; }								
				}
			}.start();
			
		}
		
		public void connect() {
			// connect to the current server:port
			connection = null;
			if (this.cancelled) return;
			try { 
				connection = (SocketConnection)Connector.open("socket://" + AppState.getHost() + ":" + AppState.getPort());							
				// Runs once per sender; with the flag on, later connections go to the address the
				// first one resolved.
				if (!hostResolved) {
					if (Settings.getFlag("ExtractIPForHost","1")) {
						String tmp = connection.getAddress();
						if (tmp != null && tmp.length() > 0) { 
							System.out.println("Setting host to: " + tmp);
							AppState.setHost(tmp);
						}
					}
					hostResolved = true;
				}
			} catch (Throwable t) {
				connection = null; 
				return; 
			}
			 
			try {
				out = connection.openOutputStream();
				in = connection.openInputStream();
			} catch (Throwable t) {
				t.printStackTrace();
				closeStreams();
			}
		}
		
		// helper functions
		
		private int readLine() throws IOException {
			int c = 0;
			int avail = 0;

			while (true) {							
				in.available();
				avail = in.read();
				if (avail == -1 || avail == 10) { atEnd = avail == -1; break; }

				this.buffer[c++] = (byte)(avail & 0xff );
				if (c == this.buffer.length) {
					byte [] tmp = new byte[this.buffer.length*2];
					System.arraycopy(this.buffer,0,tmp,0,this.buffer.length);
					this.buffer = tmp;
				}								
			}
			return c;
		}
		
		private void sendRequest(String mime, String message, String url) throws IOException {

			StringBuffer payload = new StringBuffer();

			payload.append("POST ").append(url).append( " HTTP/1.0\r\n");

			payload.append("Content-Type: ").append(mime).append("\r\n");
			payload.append("Content-Language: ").append(AppState.contentLanguage).append("\r\n");
			// Length is of the encoded bytes, so it matches what is written when encoding is
			// multibyte.
			payload.append("Content-Length: ").append(Gateway.encode(message).length).append("\r\n");
			payload.append("Connection: close\r\n");
			payload.append("Cache-Control: no-cache\r\n");
			payload.append("Host: ").append(AppState.getHost()).append(":").append(AppState.getPort()).append("\r\n");
			payload.append("ifollow_imps_j2me_agent: ").append(sink.getAgent()).append("\r\n");
			payload.append("User-Agent: ").append(sink.getAgent()).append("\r\n");
			payload.append("ifollow_imps_j2me_version: ").append(sink.getVersion()).append("\r\n");
			payload.append("\r\n");
			payload.append(message);
			out.write(Gateway.encode(payload.toString()));

			if (!Gateway.deferFlush) { out.flush(); }
			
			AppState.log("request: " + new Date() + " " + message + "\r\n");
		}

		private boolean readStatusOk() throws IOException {

			int pos = -1;
			String head = "";

			// look for the first line
			while ((pos = head.indexOf("HTTP/1.")) == -1) {
				if (atEnd) return false;
				head = new String(this.buffer,0,readLine());
				//read statusline
				
			}
			
			// Only 200 OK or a 100 status counts as success.
			if (head.indexOf("200 OK") == -1 && head.indexOf("100 ") == -1) {
				return false;
			} else {
				return true;
			}
		}

		private byte[] readBody() throws IOException {
			int size = -1; // size of cnt
			int received = 0; // total recv

			String line = "";

			// read headers
			for (int c = this.readLine(); (line = (new String(this.buffer,0,c))).length() > 1 && !this.cancelled; c = this.readLine()) {
				if (line.indexOf("Content-Length") != -1) {
					int de = line.indexOf(":");
					if (de + 1 < line.length()) {
						size = Integer.parseInt(line.substring(de+1).trim());
					} else {
						size = 0;
					}
				}
			}

			if (size == 0) { return new byte [] {};}
			// With no Content-Length the body is not read and the fetch counts as failed.
			if (size < 0) { return null; }
			
			// read body
			ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(size, 4096));
			byte [] chunk = new byte[1024];
			
			while (received < size) {							
				int n = in.read(chunk, 0, Math.min(chunk.length, size - received));
				// A stream that closes early returns the partial body.
				if (n == -1) { break; }
				body.write(chunk, 0, n);
				received = received + n;	
			}
			byte [] incoming = body.toByteArray();
																				
			AppState.log("response: " + new Date() + " " + (new String(incoming)) + "\r\n");
			return incoming;
		}
	}

}
