package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a GASK102 BLE card reader (a device) on Robolectric's Bluetooth GATT: service
 * 0000b01c with characteristic 0000b001, 20-byte chunks (header: total, index, size), a status
 * chunk after each chunk of a longer frame, frames 01 00 seq fl len data xor (of all the bytes
 * before it; a wrong one gets status 1). Frame 258 starts the PIN handshake, 5 checks the PIN
 * cipher, 260 carries an APDU to the seal chip on the reader, 259 polls and 257 ends the session.
 * It answers on its own thread once the app waits, as a device does. Use with
 * @Config(shadows = {Gask102Reader.Gatt.class, RealSleepClock.class}).
 */
public class Gask102Reader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	private static final UUID SERVICE = UUID.fromString("0000b01c-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("0000b001-0000-1000-8000-00805f9b34fb");
	private static final Map<String, Gask102Reader> READERS = new HashMap<String, Gask102Reader>();

	private final Context context;
	private final BluetoothDevice device;
	private final String pin;
	private final SealChip chip;
	private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
		Thread daemon = new Thread(task, "GASK102");
		daemon.setDaemon(true);
		return daemon;
	});
	private final SecureRandom random = new SecureRandom();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private byte[] challenge;

	/**
	 * A reader in reach at address, named name, with its PIN and the chip lying on it.
	 */
	public static BluetoothDevice place(Context context, String address, String name, String pin,
			SealChip chip) {
		BluetoothDevice device = BleAir.device(context, address, name);
		Gask102Reader reader = new Gask102Reader(context, device, pin, chip);
		synchronized (READERS) {
			READERS.put(address, reader);
		}
		shadowOf(device).setGattConnectionInterceptor(reader);
		return device;
	}

	private Gask102Reader(Context context, BluetoothDevice device, String pin, SealChip chip) {
		this.context = context;
		this.device = device;
		this.pin = pin;
		this.chip = chip;
	}

	@Override
	public void onNewGattConnection(final BluetoothGatt gatt) {
		this.gatt = gatt;
		BluetoothGattService service = new BluetoothGattService(SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);
		final Thread app = Thread.currentThread();
		thread.execute(() -> {
			awaitWaiting(app);
			callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
					BluetoothProfile.STATE_CONNECTED);
			shadowOf((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
					.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		});
	}

	private BluetoothGattCallback callback() {
		return shadowOf(gatt).getGattCallback();
	}

	/** Waits (at most 2 s) until the app's thread is waiting for the reader. */
	private static void awaitWaiting(Thread app) {
		long end = System.currentTimeMillis() + 2000;
		while (app.getState() != Thread.State.TIMED_WAITING && app.getState() != Thread.State.WAITING
				&& System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	private void receive(final byte[] chunk, final Thread app) {
		thread.execute(() -> {
			awaitWaiting(app);
			int header = ((chunk[0] & 0xFF) << 8) | (chunk[1] & 0xFF);
			int total = (header >> 9) & 0xF;
			int index = (header >> 5) & 0xF;
			frame.write(chunk, 2, header & 0x1F);
			callback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
			if (index + 1 < total) {
				notifyChunk(new byte[] { (byte) 0x80, 0x40 });
			} else {
				byte[] request = frame.toByteArray();
				frame.reset();
				answer(request);
			}
		});
	}

	private void answer(byte[] request) {
		int type = ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
		int len = ((request[6] & 0xFF) << 8) | (request[7] & 0xFF);
		byte[] data = Arrays.copyOfRange(request, 8, 8 + len);
		byte sum = 0;
		for (byte b : request) {
			sum ^= b;
		}
		switch (sum == 0 ? type : -1) {
		case 258:
			challenge = new byte[8];
			random.nextBytes(challenge);
			byte[] start = new byte[10];
			start[0] = 0x01;
			start[1] = (byte) (1 + random.nextInt(0xFFE));
			System.arraycopy(challenge, 0, start, 2, 8);
			send(0, start);
			break;
		case 5:
			byte[] expected = pinCipher();
			send(Arrays.equals(expected, Arrays.copyOfRange(data, 2, 18)) ? 0 : 8, new byte[0]);
			break;
		case 260:
			if (chip == null) {
				send(0x5003, new byte[0]);
			} else {
				send(0, chip.transceive(data));
			}
			break;
		case 259:
			send(0, new byte[] { (byte) 0x90, 0x00 });
			break;
		case 257:
			send(0, new byte[0]);
			break;
		default:
			send(1, new byte[0]);
			break;
		}
	}

	/**
	 * SM4 keyed by the first 16 bytes of SHA-1 of the PIN, over the challenge and its bytes XOR 0xFF.
	 */
	private byte[] pinCipher() {
		byte[] key;
		try {
			key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(pin.getBytes()), 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] block = Arrays.copyOf(challenge, 16);
		for (int i = 0; i < 8; i++) {
			block[i + 8] = (byte) (challenge[i] ^ 0xFF);
		}
		return SealChip.encryptBlock(key, block);
	}

	private void send(int status, byte[] data) {
		byte[] out = new byte[data.length + 9];
		out[0] = 1;
		out[4] = (byte) (status >> 8);
		out[5] = (byte) status;
		out[6] = (byte) (data.length >> 8);
		out[7] = (byte) data.length;
		System.arraycopy(data, 0, out, 8, data.length);
		for (int i = 0; i < out.length - 1; i++) {
			out[out.length - 1] ^= out[i];
		}
		int total = (out.length + 17) / 18;
		for (int index = 0; index < total; index++) {
			int size = Math.min(18, out.length - index * 18);
			byte[] chunk = new byte[size + 2];
			int header = (total << 9) | (index << 5) | size;
			chunk[0] = (byte) (header >> 8);
			chunk[1] = (byte) header;
			System.arraycopy(out, index * 18, chunk, 2, size);
			notifyChunk(chunk);
		}
	}

	private void notifyChunk(byte[] chunk) {
		BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(CHARACTERISTIC,
				characteristic.getProperties(), characteristic.getPermissions());
		value.setValue(chunk);
		callback().onCharacteristicChanged(gatt, value);
	}

	/**
	 * Robolectric's BluetoothGatt, but what the app writes goes to the reader it is connected to.
	 */
	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {
		@RealObject
		private BluetoothGatt real;

		@Override
		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			Gask102Reader reader;
			synchronized (READERS) {
				reader = READERS.get(real.getDevice().getAddress());
			}
			if (reader == null) {
				return super.writeCharacteristic(characteristic);
			}
			reader.receive(characteristic.getValue().clone(), Thread.currentThread());
			return true;
		}
	}
}
