/*
 * Stand-in for MicroEmulator's http: connections, passed to the emulator with --impl. The
 * emulator's HttpConnection.close() disconnects at once, so a stream opened before it fails;
 * MIDP lets such a stream live until it is closed itself, which ModuleLoader.downloadBytes
 * relies on. Here close() waits for the open input stream to be closed before it disconnects.
 */
package host;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class KeepOpenHttp implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("http", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				return new KeepOpenConnection().openConnection(name, mode, timeouts);
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	static final class KeepOpenConnection extends org.microemu.cldc.http.Connection {
		private InputStream stream;
		private boolean closing;

		public synchronized InputStream openInputStream() throws IOException {
			stream = new FilterInputStream(super.openInputStream()) {
				public void close() throws IOException {
					super.close();
					streamClosed();
				}
			};
			return stream;
		}

		private synchronized void streamClosed() throws IOException {
			stream = null;
			if (closing) {
				super.close();
			}
		}

		public synchronized void close() throws IOException {
			closing = true;
			if (stream == null) {
				super.close();
			}
		}
	}
}
