/*
 * Carries out one transfer request on its own thread, chosen by the request description, and
 * reports the outcome through TransportThread.onResponse. An upload streams args slot 6 with the
 * length from slot 7 and reports the returned status; a download passes slot 3 to downloadBytes
 * and reports 200 with the bytes. I/O failures report 55 for uploads or the code parsed from the
 * exception message for downloads, other exceptions report 8, and any other description does
 * nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class TransferThread extends Thread {
    private final Transaction request;
    private final Object[] requestArgs;

    TransferThread(Transaction request, Object[] requestArgs) {
        this.request = request;
        this.requestArgs = requestArgs;
    }

    public final void run() {
        if (this.request.getDescription().equals("upload")) {
            try {
                long length = ((Long) this.requestArgs[7]).longValue();
                int status = TransportThread.getInstance().uploadStream((InputStream) this.requestArgs[6], this.request.getUrl(), this.requestArgs, length);
                TransportThread.getInstance().onResponse(this.request, status, (byte[]) null);
            } catch (IOException e) {
                TransportThread.getInstance().onResponse(this.request, 55, (byte[]) null);
            } catch (Exception e) {
                TransportThread.getInstance().onResponse(this.request, 8, (byte[]) null);
            }

            return;
        }

        if (this.request.getDescription().equals("download")) {
            try {
                byte[] data = TransportThread.getInstance().downloadBytes(this.request.getUrl(), ((Integer) this.requestArgs[3]).intValue(), false);
                TransportThread.getInstance().onResponse(this.request, 200, data);
            } catch (IOException e) {
                // the exception message carries the response code
                int code = Integer.parseInt(e.getMessage());
                TransportThread.getInstance().onResponse(this.request, code, (byte[]) null);
            } catch (Exception e) {
                TransportThread.getInstance().onResponse(this.request, 8, (byte[]) null);
            }

        }
    }
}
