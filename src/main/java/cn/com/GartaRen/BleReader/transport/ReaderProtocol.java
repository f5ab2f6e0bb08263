/*
 * Frames reader commands and reassembles the reader's replies over a BleLink. sendFrame wraps a
 * command in an 8-byte header plus an XOR checksum and writes it as up to 15 chunks of at most 20
 * bytes, waiting for a status notification between chunks. receiveResponse then collects chunks
 * from the link's queue, resending the last chunk on timeouts, and checks length, checksum,
 * version and status before returning the declared data length. Both return -120 unless the link
 * reports ready. cipherPayload encrypts a challenge under a key derived from a password, and
 * nextSequence yields sequence numbers in 1..4095.
 */
package cn.com.GartaRen.BleReader.transport;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import cn.com.GartaRen.BleReader.BleReaderException;
import cn.com.GartaRen.BleReader.crypto.BlockCipher;
import cn.com.GartaRen.BleReader.crypto.CipherContext;
import cn.com.GartaRen.BleReader.crypto.HashUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ReaderProtocol {

	public short sequence;
	public BleLink link;
	/**
	 * 1033 is the 1024-byte data limit checked in receiveResponse plus 8 header bytes and 1
	 * checksum byte.
	 */
	public byte[] buffer = new byte[1033];

	/**
	 * Reads a response frame into response.
	 *
	 * @return the response data length, or -120 when there is no connection
	 * @throws BleReaderException -105 invalid response length
	 *         -110 invalid response checksum
	 *         -111 invalid response version
	 *         -108 chunk count mismatch
	 *         -113, -117, -118, -119 error status in the response
	 */
	public final int receiveResponse(byte[] response) throws BleReaderException {
		if (!isConnected()) {
			return -120;
		}
		// Counts replies that carried status 4; each one repeats the whole receive.
		int retries = 0;
		while (true) {
			BleLink ble = link;
			byte[] chunk = new byte[20];
			// start is set once per attempt, so the 20 s limit while waiting for data covers every
			// timeout in that attempt.
			long start = SystemClock.elapsedRealtime();
			short received = 0;
			short total = 1;
			boolean waitingForData = false;
			short expectedTotal = 0;
			short expectedIndex = 0;
			short length = 0;
			// After three resends the next timeout throws -103, whether or not data is awaited.
			int resent = 0;
			int result;
			while (true) {
				if (!ble.awaitResponse(1000)) {
					result = -1;
				} else {
					byte[] resp = ble.responseQueue.poll();
					if (resp.length > chunk.length) {
						throw new BleReaderException(-105);
					}
					System.arraycopy(resp, 0, chunk, 0, resp.length);
					result = resp.length;
				}
				if (result < 0) {
					if (resent >= 3) {
						throw new BleReaderException(-103);
					}
					// Before any -2 status, a timeout resends the last chunk; after one, timeouts
					// just keep waiting until 20 s from start.
					if (!waitingForData) {
						ble.writeChunk(ble.lastFrame, ble.lastFrameLength);
						ble.pause(200);
						resent++;
					} else if (SystemClock.elapsedRealtime() - start >= 20000) {
						throw new BleReaderException(-101);
					}
				} else {
					if (result <= 1) {
						throw new BleReaderException(-105);
					}
					// A set top bit marks a status notification rather than a data chunk.
					if ((chunk[0] & 0x80) != 0) {
						// status frame from the reader: -2 means keep waiting, anything else resends
						result = BleLink.parseStatusCode(chunk);
						if (result == -2) {
							waitingForData = true;
						} else {
							ble.writeChunk(ble.lastFrame, ble.lastFrameLength);
						}
					} else {
						// chunk header: total count in bits 9-12, index in bits 5-8, payload size in bits 0-4
						short header = (short) ((chunk[0] << 8) + (chunk[1] & 0xFF));
						total = (short) ((header & 0x1E00) >> 9);
						short index = (short) ((header & 0x1E0) >> 5);
						short size = (short) (header & 0x1F);
						// Index 0 fixes the chunk count that later chunks must repeat; a first
						// chunk with a nonzero index and nonzero count meets expectedTotal 0 and
						// throws -108.
						if (index == 0) {
							if (total == 0 || total > 15) {
								throw new BleReaderException(-107);
							}
							expectedTotal = total;
						} else if (total != expectedTotal) {
							throw new BleReaderException(-108);
						}
						// An out-of-order index ends collection early, and result -1 then fails
						// the length check below with -105.
						if (index != expectedIndex) {
							result = -1;
							break;
						}
						if (size < 0 || size > 18) {
							throw new BleReaderException(-109);
						}
						// Payloads are appended in index order, so response holds the frame
						// contiguously. Example: a 30-byte frame arrives as header 0x0412 (2
						// chunks, index 0, 18 bytes), then 0x042C (2 chunks, index 1, 12 bytes).
						System.arraycopy(chunk, 2, response, length, size);
						length += size;
						waitingForData = false;
						received++;
						result = length;
						expectedIndex++;
					}
				}
				// total starts at 1, so status notifications alone never end the loop.
				if (received >= total) {
					break;
				}
			}
			// A frame needs 8 header bytes plus a checksum byte, so 8 or fewer bytes cannot hold
			// one.
			if (result <= 8) {
				throw new BleReaderException(-105);
			}
			// The last byte must equal the XOR of all bytes before it, as sendFrame appends.
			if (xorChecksum(response, result - 1) != response[result - 1]) {
				throw new BleReaderException(-110);
			}
			if (response[0] != 1) {
				throw new BleReaderException(-111);
			}
			// Bytes 4-5 carry the status, in the slot where sendFrame puts the command.
			short status = (short) ((response[4] << 8) + (response[5] & 0xFF));
			if (0 == status) {
				break;
			}
			// Status 4 is retried after 100 ms up to six times, and the seventh falls to the
			// default case and throws -113. Statuses of 0x8000 and above are negative as a short
			// and map to -117.
			if ((4 != status) || (retries > 5)) {
				if (status < 0) {
					throw new BleReaderException(-117);
				} else
				switch (status) {
				case 0x5003:
					throw new BleReaderException(-117);
				case 6:
					throw new BleReaderException(-118);
				case 8:
					throw new BleReaderException(-119);
				default:
					throw new BleReaderException(-113);
				}
			}
			SystemClock.sleep(100);
			++retries;
		}
		// Returns the length declared in bytes 6-7, not the number of bytes collected.
		int dataLength = (short) ((response[6] << 8) + (response[7] & 0xFF));
		if (dataLength > 1024) {
			throw new BleReaderException(-102);
		}
		return dataLength;
	}

	/**
	 * Builds a frame and writes it in chunks of at most 18 payload bytes.
	 *
	 * @return 0 on success
	 *         -120 no connection
	 * @throws BleReaderException -104 BLE write request failure
	 *         -102 frame needs more than 15 chunks
	 *         -101 no acknowledgement after retries
	 */
	public final int sendFrame(short command, short frameSequence, byte[] payload, short payloadLength) throws BleReaderException {
		if (!isConnected()) {
			return -120;
		}
		// Layout: version 1, a zero byte, then sequence, command and payload length as big-endian
		// 16-bit values, the payload, and an XOR checksum, so 9 bytes of overhead.
		byte[] frame = new byte[payloadLength + 9];
		frame[0] = 1;
		frame[1] = 0;
		frame[2] = (byte) (frameSequence >> 8 & 0xFF);
		frame[3] = (byte) (frameSequence & 0xFF);
		frame[4] = (byte) (command >> 8 & 0xFF);
		frame[5] = (byte) (command & 0xFF);
		frame[6] = (byte) (payloadLength >> 8 & 0xFF);
		frame[7] = (byte) (payloadLength & 0xFF);
		if (payloadLength > 0) {
			System.arraycopy(payload, 0, frame, 8, payloadLength);
		}
		frame[payloadLength + 8] = xorChecksum(frame, payloadLength + 8);
		BleLink ble = link;
		short frameLength = (short) frame.length;
		// The 4-bit count field limits a frame to 15 chunks of 18 bytes, 270 bytes, so
		// payloadLength can be at most 261. Example: payloadLength 20 gives a 29-byte frame, one
		// full chunk plus an 11-byte remainder, 2 chunks.
		short fullChunks = (short) (frameLength / 18);
		short remainder = (short) (frameLength % 18);
		byte[] chunk = new byte[20];
		short chunkCount = (short) (remainder > 0 ? fullChunks + 1 : fullChunks);
		if (chunkCount > 15) {
			throw new BleReaderException(-102);
		}
		// Dropping queued notifications keeps old replies from being read as acknowledgements.
		if (!ble.responseQueue.isEmpty()) {
			ble.responseQueue.clear();
		}
		short index;
		for (index = 0; index < fullChunks; index++) {
			// Each chunk after the first waits for the reader to acknowledge the previous one. A
			// timeout rewrites the previous chunk, still held in chunk, up to three times; any
			// other negative status before then goes ahead, and a negative status on the fourth
			// read throws -101.
			if (index > 0) {
				int attempt = 0;
				while (attempt < 4) {
					int status = ble.readStatus();
					if (status < 0 && attempt < 3) {
						if (status == -1) {
							// timed out, resend the previous chunk
							ble.writeChunk(chunk, 20);
							attempt++;
							continue;
						}
						break;
					}
					if (status < 0 && attempt >= 3) {
						throw new BleReaderException(-101);
					}
					break;
				}
			}
			// chunk header: total count in bits 9-12, index in bits 5-8, payload size in bits 0-4
			short header = (short) (((chunkCount & 0xF) << 9) + ((index & 0xF) << 5) + 18);
			chunk[0] = (byte) (header >> 8 & 0xFF);
			chunk[1] = (byte) (header & 0xFF);
			// Header example: chunk 0 of 2 is (2 << 9) + (0 << 5) + 18 = 0x0412.
			System.arraycopy(frame, index * 18, chunk, 2, 18);
			if (!ble.responseQueue.isEmpty()) {
				ble.responseQueue.clear();
			}
			ble.writeChunk(chunk, 20);
			// The same array is reused for every chunk, so lastFrame always holds what was written
			// last, and receiveResponse resends that on a timeout.
			ble.lastFrame = chunk;
			ble.lastFrameLength = 20;
			// Waits up to 1 s, ended early by a successful write callback or an incoming
			// notification.
			ble.pause(1000);
		}
		if (remainder > 0) {
			// With more than one chunk, the remainder follows at least one full chunk, so the same
			// acknowledgement wait applies.
			if (chunkCount > 1) {
				int attempt = 0;
				while (attempt < 4) {
					int status = ble.readStatus();
					if (status < 0 && attempt < 3) {
						if (status == -1) {
							// timed out, resend the previous chunk
							ble.writeChunk(chunk, 20);
							attempt++;
							continue;
						}
						break;
					}
					if (status < 0 && attempt >= 3) {
						throw new BleReaderException(-101);
					}
					break;
				}
			}
			// index equals fullChunks after the loop, so the last chunk gets the next index and
			// its real size. Example: remainder 11 at index 1 of 2 gives 0x042B and writes 13
			// bytes.
			short header = (short) (((chunkCount & 0xF) << 9) + ((index & 0xF) << 5) + (remainder & 0x1F));
			chunk[0] = (byte) (header >> 8 & 0xFF);
			chunk[1] = (byte) (header & 0xFF);
			System.arraycopy(frame, index * 18, chunk, 2, remainder);
			if (!ble.responseQueue.isEmpty()) {
				ble.responseQueue.clear();
			}
			ble.writeChunk(chunk, remainder + 2);
			ble.lastFrame = chunk;
			ble.lastFrameLength = remainder + 2;
			ble.pause(1000);
		}
		return 0;
	}

	/**
	 * Returns 0 when length is 0.
	 */
	private static byte xorChecksum(byte[] data, int length) {
		byte checksum = 0;
		for (int i = 0; i < length; i++) {
			checksum ^= data[i];
		}
		return checksum;
	}

	public ReaderProtocol() {}

	/**
	 * Closes the handle and sets state directly, so isConnected fails at once without waiting for
	 * the disconnect callback.
	 */
	public final void disconnect() {
		if (link != null) {
			BleLink ble = link;
			if (ble.gatt != null) {
				ble.gatt.disconnect();
				ble.gatt.close();
				ble.gatt = null;
			}
			ble.device = null;
			ble.state = BluetoothGatt.STATE_DISCONNECTED;
		}
	}

	/**
	 * @return true if link exists and is ready, false otherwise
	 */
	public final boolean isConnected() {
		if (link != null) {
			return link.isReady();
		}
		return false;
	}

	/**
	 * The key is the first 16 bytes of HashUtil.digest of the password, encoded with the platform
	 * default charset. challenge needs at least 8 bytes and the digest at least 16, or arraycopy
	 * throws outside the try.
	 */
	public static byte[] cipherPayload(String password, byte[] challenge) {
		byte[] ciphertext;
		byte[] passwordSha1 = new byte[16];
		byte[] plaintext = new byte[16];
		byte[] digest = null;
		try {
			digest = HashUtil.digest(password.getBytes());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (digest == null) {
			return null;
		}
		System.arraycopy(digest, 0, passwordSha1, 0, 16);
		System.arraycopy(challenge, 0, plaintext, 0, 8);
		int i = 0;
		// The second half is the bitwise complement of the first: challenge byte 0x01 becomes
		// 0xFE.
		while (i < 8) {
			plaintext[i + 8] = (byte) (challenge[i] ^ 0xFF);
			++i;
		}
		CipherContext ctx = new CipherContext();
		ctx.padding = false;
		ctx.mode = 1;
		try {
			ctx.mode = 1;
			BlockCipher.expandKey(ctx.keySchedule, passwordSha1);
			// padding is false, so neither pad branch runs, and the 16 bytes form exactly one
			// block with a 16-byte result.
			if (ctx.padding && ctx.mode == 1) {
				plaintext = BlockCipher.pad(plaintext, 1);
			}
			i = plaintext.length;
			ByteArrayInputStream bais = new ByteArrayInputStream(plaintext);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (i > 0) {
				byte[] plainBlock = new byte[16];
				byte[] cipherBlock = new byte[16];
				bais.read(plainBlock);
				BlockCipher.processBlock(ctx.keySchedule, plainBlock, cipherBlock);
				baos.write(cipherBlock);
				i -= 16;
			}
			ciphertext = baos.toByteArray();
			if (ctx.padding && ctx.mode == 0) {
				ciphertext = BlockCipher.pad(ciphertext, 0);
			}
			bais.close();
			baos.close();
			return ciphertext;
		} catch (Exception e) {
			e.printStackTrace();
			return  null;
		}
	}

	/**
	 * Post-increments sequence and maps it into 1..4095: sequence 0 gives 1, 4094 gives 4095, and
	 * 4095 gives 1 again. The 0xFFFF mask reads a wrapped negative sequence as 32768 and up, so
	 * results stay in range.
	 */
	public final short nextSequence() {
		return (short) ((sequence++ & 0xFFFF) % 4095 + 1);
	}
}
