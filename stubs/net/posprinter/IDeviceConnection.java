/*
 * Stand-in for the receipt printer maker's SDK (net.posprinter): a link to one printer.
 */
package net.posprinter;

public interface IDeviceConnection {
    int getConnectType();

    /** Connects off the main thread and reports the result to the listener on the main thread. */
    void connect(String id, IConnectListener listener);

    /** Queues bytes for the printer, written in order after the connect. */
    void sendData(byte[] data);

    void close();
}
