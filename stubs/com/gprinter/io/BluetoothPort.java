/*
 * Stand-in for the label printer maker's SDK (com.gprinter): an RFCOMM serial socket to the
 * device's MAC address. A reader thread hands the printer's replies to the CallbackListener and to
 * the status and power queries.
 */
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothPort extends PortManager {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** TSPL's status query, ESC ! ?: the printer answers with one status byte, 0 when ready. */
    private static final byte[] STATUS_QUERY = {0x1B, '!', '?'};
    /** The battery query this stand-in sends, ESC ! B: the printer answers with one level byte. */
    private static final byte[] POWER_QUERY = {0x1B, '!', 'B'};
    private static final long REPLY_TIMEOUT_MS = 2000;

    private final PrinterDevices devices;
    private final BlockingQueue<Byte> replies = new LinkedBlockingQueue<>();
    private Command command;
    private BluetoothSocket socket;
    private volatile boolean connected;

    public BluetoothPort(PrinterDevices devices) {
        this.devices = devices;
        this.command = devices.getCommand();
    }

    @Override
    public boolean openPort() throws IOException {
        CallbackListener listener = devices.getCallbackListener();
        if (listener != null) {
            listener.onConnecting();
        }
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(devices.getMacAddress())
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException | RuntimeException e) {
            if (listener != null) {
                listener.onFailure();
            }
            throw e;
        }
        connected = true;
        if (listener != null) {
            listener.onSuccess(devices);
        }
        BluetoothSocket opened = socket;
        Thread reader = new Thread(() -> readReplies(opened), "label-printer-reader");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void readReplies(BluetoothSocket opened) {
        byte[] buffer = new byte[256];
        try {
            InputStream in = opened.getInputStream();
            int count;
            while ((count = in.read(buffer)) > 0) {
                byte[] data = Arrays.copyOf(buffer, count);
                for (byte b : data) {
                    replies.offer(b);
                }
                CallbackListener listener = devices.getCallbackListener();
                if (listener != null) {
                    listener.onReceive(data);
                }
            }
        } catch (IOException ignored) {
        }
        if (connected && opened == socket) {
            closePort();
        }
    }

    @Override
    public boolean closePort() {
        boolean wasConnected = connected;
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        CallbackListener listener = devices.getCallbackListener();
        if (wasConnected && listener != null) {
            listener.onDisconnect();
        }
        return true;
    }

    @Override
    public boolean writeDataImmediately(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("port not open");
        }
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
        return true;
    }

    @Override
    public int getPrinterStatus(Command command) throws IOException {
        return query(STATUS_QUERY);
    }

    @Override
    public int getPower() throws IOException {
        return query(POWER_QUERY);
    }

    private int query(byte[] request) throws IOException {
        replies.clear();
        writeDataImmediately(request);
        try {
            Byte reply = replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return reply == null ? -1 : reply & 0xFF;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public void setCommand(Command command) {
        this.command = command;
    }

    @Override
    public boolean getConnectStatus() {
        return connected;
    }
}
