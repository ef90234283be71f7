/*
 * Stand-in for the receipt printer maker's SDK (net.posprinter): the connect result.
 */
package net.posprinter;

public interface IConnectListener {
    void onStatus(int code, String msg);
}
