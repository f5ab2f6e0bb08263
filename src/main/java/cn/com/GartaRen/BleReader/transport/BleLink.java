package cn.com.GartaRen.BleReader.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.SystemClock;

import cn.com.GartaRen.BleReader.BleReaderException;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public final class BleLink {

    @TargetApi(18)
    public final class GattCallback extends BluetoothGattCallback {

        @Override
        public final void onCharacteristicChanged(BluetoothGatt bredm, BluetoothGattCharacteristic breac) {
            super.onCharacteristicChanged(bredm, breac);
            BleLink.this.enqueueResponse(breac.getValue());
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt bredm, BluetoothGattCharacteristic breac, int cb_status) {
            super.onCharacteristicRead(bredm, breac, cb_status);
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt bredm, BluetoothGattCharacteristic breac, int cb_status) {
            super.onCharacteristicWrite(bredm, breac, cb_status);
            if (cb_status == 0) {
                BleLink.this.wakeWaiter();
            }
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt bredm, int cb_status, int pstate) {
            super.onConnectionStateChange(bredm, cb_status, pstate);
            if (pstate == 2) {
                bredm.discoverServices();
            } else if (pstate == 0) {
                BleLink.this.state = 0;
                bredm.close();
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt bredm, int cb_status) {
            boolean success = false;
            super.onServicesDiscovered(bredm, cb_status);
            if (cb_status == BluetoothGatt.GATT_SUCCESS && BleLink.this.enableNotifications("0000b01c-0000-1000-8000-00805f9b34fb", "0000b001-0000-1000-8000-00805f9b34fb")) {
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
    Queue<byte[]> responseQueue = new LinkedBlockingQueue<byte[]>();
    byte[] lastFrame;
    int lastFrameLength;
    public int state = 0;

    static int parseStatusCode(byte[] resp) {
        int nsts = resp[0] << 8;
        short frameIndex = (short) ((short) (nsts + resp[1] & 0xFF) & 992);
        switch (frameIndex >> 5) {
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

    @TargetApi(18)
    final int writeChunk(byte[] chunk, int chunkLength)
            throws BleReaderException {
        byte[] data = new byte[chunkLength];
        System.arraycopy(chunk, 0, data, 0, chunkLength);
        writeCharacteristic.setValue(data);
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            state = 3;
            throw new BleReaderException(-104);
        }
        return 0;
    }

    final synchronized void enqueueResponse(byte[] rrpd) {
        responseQueue.add(rrpd);
        notify();
    }

    public final boolean isReady() {
        if (state == BluetoothGatt.STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    @TargetApi(18)
    public final boolean enableNotifications(String scdg, String rrcg) {
        boolean result = false;
        if (gatt != null) {
            BluetoothGattService serv = gatt.getService(UUID.fromString(scdg));
            if (serv != null) {
                for (BluetoothGattCharacteristic chg : serv.getCharacteristics()) {
                    if (chg.getUuid().toString().equals(rrcg)) {
                        writeCharacteristic = notifyCharacteristic = chg;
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

    final synchronized boolean pause(long ptimeout) {
        try {
            wait(ptimeout);
        } catch (InterruptedException ex) {
            return false;
        }
        return true;
    }

    final int readStatus() {
        if (!awaitResponse(2500)) {
            return -1;
        }
        if (parseStatusCode(responseQueue.poll()) == -2) {
            return 0;
        }
        return -2;
    }

    final synchronized boolean awaitResponse(long ptimeout) {
        if (!responseQueue.isEmpty()) {
            return true;
        }
        long nstart = SystemClock.elapsedRealtime();
        while (responseQueue.isEmpty()) {
            try {
                wait(ptimeout);
            } catch (InterruptedException ex) {
                return false;
            }
            long nnow = SystemClock.elapsedRealtime();
            if (nnow - nstart >= ptimeout) break;
            ptimeout -= nnow - nstart;
            nstart = nnow;
        }
        return !responseQueue.isEmpty();
    }
}
