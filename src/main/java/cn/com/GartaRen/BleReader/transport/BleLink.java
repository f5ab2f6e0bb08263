/*
 * Wraps one BLE GATT connection to the reader. The nested callback turns each notification from a
 * single characteristic into a byte array on responseQueue and signals this object's monitor, and
 * writeChunk sends data through that same characteristic. state becomes STATE_CONNECTED only after
 * services are discovered and notifications are enabled, so isReady stays false until then. Caller
 * threads block in awaitResponse, readStatus or pause on this object's monitor, and
 * enqueueResponse and wakeWaiter wake them from the GATT callback thread. lastFrame and
 * lastFrameLength hold the last chunk a caller sent, so a resend can repeat it.
 */
package cn.com.GartaRen.BleReader.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import cn.com.GartaRen.BleReader.BleReaderException;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public final class BleLink {

    /**
     * Runs on the Bluetooth callback thread and hands notifications and write completions to the
     * enclosing BleLink through its synchronized methods.
     */
    @TargetApi(18)
    public final class GattCallback extends BluetoothGattCallback {

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Each notification becomes one queue entry, which receiveResponse rejects if it is
            // longer than 20 bytes; the notify wakes a thread blocked in awaitResponse or pause.
            BleLink.this.enqueueResponse(characteristic.getValue());
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only a successful write wakes pause early; after a failed write the waiter runs to
            // its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleLink.this.wakeWaiter();
            }
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Reaching the connected state does not make isReady true; state changes only in
                // onServicesDiscovered, once notifications are on.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Makes isConnected fail, so sendFrame and receiveResponse return -120 from then
                // on.
                BleLink.this.state = BluetoothGatt.STATE_DISCONNECTED;
                gatt.close();
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            boolean success = false;
            super.onServicesDiscovered(gatt, status);
            // One characteristic serves both writes and notifications; if the lookup or enabling
            // fails, state is not changed and isReady stays false.
            if (status == BluetoothGatt.GATT_SUCCESS && BleLink.this.enableNotifications("0000b01c-0000-1000-8000-00805f9b34fb", "0000b001-0000-1000-8000-00805f9b34fb")) {
                success = true;
            }
            if (success) {
                state = BluetoothGatt.STATE_CONNECTED;
            }
        }
    }
    public Context context;
    private BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothAdapter adapter;
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public GattCallback callback;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Filled by the callback thread and polled or cleared by ReaderProtocol; waiting for entries
     * relies on this object's monitor, not on the queue's blocking methods.
     */
    Queue<byte[]> responseQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * Last chunk written, set by ReaderProtocol after each write and resent when a reply times
     * out.
     */
    byte[] lastFrame;
    int lastFrameLength;
    public int state = BluetoothGatt.STATE_DISCONNECTED;

    /**
     * Only the low byte of the sum survives the 0xFF mask, so the result depends on bits 5-7 of
     * resp[1]: 1 gives -1, 2 gives -2, 4 gives -4, anything else 0. Example: resp[1] = 0x40 gives
     * 0x40 >> 5 = 2, so -2, which callers treat as an acknowledgement.
     */
    static int parseStatusCode(byte[] resp) {
        int header = resp[0] << 8;
        short status = (short) ((header + resp[1] & 0xFF) & 0x3E0);
        switch (status >> 5) {
            case 1: {
                return -1;
            }
            case 2: {
                return -2;
            }
            case 4: {
                return -4;
            }
        }
        return 0;
    }

    /**
     * Copies the first chunkLength bytes so the characteristic carries exactly that length;
     * writeCharacteristic only queues the request, and its completion arrives later in
     * onCharacteristicWrite.
     */
    @TargetApi(18)
    final int writeChunk(byte[] chunk, int chunkLength)
            throws BleReaderException {
        byte[] data = new byte[chunkLength];
        System.arraycopy(chunk, 0, data, 0, chunkLength);
        writeCharacteristic.setValue(data);
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            // State 3 is not STATE_CONNECTED, so isReady turns false after a rejected write.
            state = 3;
            throw new BleReaderException(-104);
        }
        return 0;
    }

    final synchronized void enqueueResponse(byte[] response) {
        responseQueue.add(response);
        notify();
    }

    public final boolean isReady() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the last characteristic in the service whose UUID string matches exactly;
     * UUID.toString yields lowercase, so characteristicUuid must be lowercase to match. Returns
     * false when gatt is null, the service is missing or no matching characteristic was ever
     * found.
     */
    @TargetApi(18)
    public final boolean enableNotifications(String serviceUuid, String characteristicUuid) {
        boolean result = false;
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            if (service != null) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (characteristic.getUuid().toString().equals(characteristicUuid)) {
                        writeCharacteristic = notifyCharacteristic = characteristic;
                    }
                }
                if (notifyCharacteristic != null && writeCharacteristic != null) {
                    result = gatt.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }
        }
        return result;
    }

    final synchronized void wakeWaiter() {
        notify();
    }

    /**
     * Sleeps up to timeout ms or until a successful write or a new notification calls notify;
     * returns false only on interrupt, so true does not mean it was woken.
     */
    final synchronized boolean pause(long timeout) {
        try {
            wait(timeout);
        } catch (InterruptedException ex) {
            return false;
        }
        return true;
    }

    /**
     * Consumes one notification: returns 0 when it parses to -2, -2 for any other code, and -1
     * when nothing arrives within 2500 ms.
     */
    final int readStatus() {
        if (!awaitResponse(2500)) {
            return -1;
        }
        if (parseStatusCode(responseQueue.poll()) == -2) {
            return 0;
        }
        return -2;
    }

    /**
     * The remaining time is recomputed after each wake, so a wakeWaiter call that leaves the queue
     * empty does not restart the full timeout. Example: timeout 1000, woken by a write after 300
     * ms, the loop waits again for 700. timeout must be positive, since wait(0) blocks until
     * notified.
     */
    final synchronized boolean awaitResponse(long timeout) {
        if (!responseQueue.isEmpty()) {
            return true;
        }
        long start = SystemClock.elapsedRealtime();
        while (responseQueue.isEmpty()) {
            try {
                wait(timeout);
            } catch (InterruptedException ex) {
                return false;
            }
            long now = SystemClock.elapsedRealtime();
            if (now - start >= timeout) break;
            timeout -= now - start;
            start = now;
        }
        return !responseQueue.isEmpty();
    }
}
