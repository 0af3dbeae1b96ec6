package unnamed;

import java.io.IOException;

/**
 * Background thread that performs a single upload or download request
 * and reports the result code (and downloaded data) back through the transport.
 */
final class RequestWorker extends Thread {
    private final Transaction request;
    private final Object[] params;
    private final AddressUtils responder;

    RequestWorker(final AddressUtils responder, final Transaction request, final Object[] params) {
        this.responder = responder;
        this.request = request;
        this.params = params;
    }

    public final void run() {
        final Object[] requestParams = this.params;
        if (this.request.getMessage().equals("upload")) {
            try {
                final int resultCode = Transport.postBytes((byte[]) requestParams[6], this.request.getTarget(), requestParams);
                Transport.handleResponse(this.request, resultCode, null);
            } catch (final IOException e) {
                Transport.handleResponse(this.request, 0x37, null);
            } catch (final Exception e) {
                Transport.handleResponse(this.request, 0x8, null);
            }
        } else if (this.request.getMessage().equals("download")) {
            try {
                final byte[] fileData = Transport.fetchBytes(this.request.getTarget(), ((Integer) requestParams[3]), false);
                Transport.handleResponse(this.request, 200, fileData);
            } catch (final IOException e) {
                // The exception message carries the response status code
                final int errorCode = Integer.parseInt(e.getMessage());
                Transport.handleResponse(this.request, errorCode, null);
            } catch (final Exception e) {
                Transport.handleResponse(this.request, 0x8, null);
            }
        }
    }
}
