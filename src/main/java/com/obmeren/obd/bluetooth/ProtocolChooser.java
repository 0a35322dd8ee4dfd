/*
 * Finds an OBD protocol the adapter behind the given streams accepts by trying each ObdProtocol
 * value in declaration order until one answers a probe, and reports each attempt's index to a
 * listener.
 */
package com.obmeren.obd.bluetooth;

import com.obmeren.obd.obdcommands.commands.protocol.ObdRawCommand;
import com.obmeren.obd.obdcommands.commands.protocol.SelectProtocolCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.exceptions.ResponseException;
import com.obmeren.obd.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolChooser {

    private static final String TAG = "ProtocolChooser";
    private static final String PROTOCOL_CHOOSER_EVENT = "PROTOCOL_CHOOSER_157";

    public static boolean find(
            final InputStream in,
            final OutputStream out,
            final ProgressListener progressListener,
            final String formCarBrand
    ) throws IOException, InterruptedException {
        for (int i = 0; i < ObdProtocol.values().length; i++) {
            // Reports the zero-based index before each attempt, so with five protocols the
            // listener sees at most 0 to 4.
            progressListener.onProgress(i);
            ObdProtocol selectedObdProtocol = ObdProtocol.values()[i];

            Log.d(TAG, "Try OBD protocol: " + selectedObdProtocol.toString());
            try {
                // A protocol counts as working only when both the selection and the 0100 request
                // return without a ResponseException; IOException and InterruptedException are not
                // caught here and end the whole search.
                new SelectProtocolCommand(selectedObdProtocol).run(in, out);
                new ObdRawCommand("0100").run(in, out);
                return true;
            } catch (ResponseException e) {
                Log.d(TAG, "Unsupported protocol: " + selectedObdProtocol.toString(), e);
            }
        }

        return false;
    }

    public interface ProgressListener {
        void onProgress(int progress) throws InterruptedException;
    }
}
