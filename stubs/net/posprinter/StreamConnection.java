/*
 * Stand-in for the receipt printer maker's SDK (net.posprinter): a Bluetooth device (an RFCOMM
 * serial socket to the id as a MAC) or a network device (a TCP socket to the id as host or
 * host:port, 9100 when no port is given). One worker thread connects, writes and closes, in order.
 */
package net.posprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class StreamConnection implements IDeviceConnection {
    private static final String TAG = "POSConnect";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int RAW_PRINT_PORT = 9100;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final int connectType;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Closeable socket;
    private OutputStream out;

    StreamConnection(int connectType) {
        this.connectType = connectType;
    }

    @Override
    public int getConnectType() {
        return connectType;
    }

    @Override
    public void connect(String id, IConnectListener listener) {
        worker.execute(() -> {
            int code = POSConnect.CONNECT_SUCCESS;
            String msg = "connected to " + id;
            try {
                open(id);
            } catch (Exception e) {
                closeSocket();
                code = POSConnect.CONNECT_FAIL;
                msg = String.valueOf(e.getMessage());
            }
            int finalCode = code;
            String finalMsg = msg;
            mainHandler.post(() -> listener.onStatus(finalCode, finalMsg));
        });
    }

    private void open(String id) throws IOException {
        if (connectType == POSConnect.DEVICE_TYPE_BLUETOOTH) {
            BluetoothSocket bluetoothSocket = BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice(id).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket = bluetoothSocket;
            bluetoothSocket.connect();
            out = bluetoothSocket.getOutputStream();
        } else {
            int colon = id.lastIndexOf(':');
            String host = colon < 0 ? id : id.substring(0, colon);
            int port = colon < 0 ? RAW_PRINT_PORT : Integer.parseInt(id.substring(colon + 1));
            Socket tcpSocket = new Socket();
            socket = tcpSocket;
            tcpSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            out = tcpSocket.getOutputStream();
        }
    }

    @Override
    public void sendData(byte[] data) {
        worker.execute(() -> {
            try {
                if (out == null) {
                    throw new IOException("not connected");
                }
                out.write(data);
                out.flush();
            } catch (IOException e) {
                Log.w(TAG, "write failed: " + e.getMessage());
            }
        });
    }

    /** Closes after the writes already queued; closing again does nothing. */
    @Override
    public void close() {
        if (!worker.isShutdown()) {
            worker.execute(this::closeSocket);
            worker.shutdown();
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }
}
