package stubs;

import com.selravel.util.HexUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the seal server, on 127.0.0.1 at a free port: answers the app's two
 * /PersonalVerify/online requests for the seals of stubs/seals.json. connect proves the key to
 * the chip (token1 = SM4(key, rc)) and hands out rr; verify answers, encrypted with
 * token2 = SM4(key, rr), the seal's data as LV fields and its image.
 */
public class SealServer {
	private static final String[] LV_FIELDS = { "revision", "serial", "name",
			"userCompanyNameCHS", "userCompanyNameMIN", "userCompanyNameENG",
			"approvalCompanyNameCHS", "productCompanyNameCHS", "productCompanyNameMIN",
			"productCompanyNameENG", "productDate", "typeCode", "materialCode", "sealSpec",
			"createTime", "expireTime" };

	private final Map<String, JSONObject> seals = new HashMap<String, JSONObject>();
	private final Map<String, byte[]> rrByCard = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;

	public SealServer() throws Exception {
		JSONArray list = new JSONArray(new String(read("seals.json"), StandardCharsets.UTF_8));
		for (int i = 0; i < list.length(); i++) {
			seals.put(list.getJSONObject(i).getString("card_id"), list.getJSONObject(i));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/PersonalVerify/online/connect/json", ex -> reply(ex, true));
		http.createContext("/PersonalVerify/online/verify/json", ex -> reply(ex, false));
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * A chip with the card record of a seal in the data file.
	 */
	public SealChip chip(String cardId) throws Exception {
		JSONObject seal = seals.get(cardId);
		return new SealChip(HexUtil.fromHexString(cardId), HexUtil.fromHexString(seal.getString("key")));
	}

	private void reply(HttpExchange ex, boolean connect) throws IOException {
		String body;
		try {
			JSONObject request = new JSONObject(new String(readAll(ex.getRequestBody()),
					StandardCharsets.UTF_8));
			body = connect ? connect(request) : verify(request);
		} catch (Exception e) {
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(bytes.length == 0 ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String connect(JSONObject request) throws Exception {
		String cardId = request.optString("card_id");
		JSONObject answer = new JSONObject().put("card_id", cardId);
		String status = status(cardId);
		byte[] rc = hex(request.optString("rc"));
		if (status.equals("00") && (rc == null || rc.length != 16)) {
			status = "02";
		}
		answer.put("status_code", status);
		if (status.equals("00")) {
			byte[] key = HexUtil.fromHexString(seals.get(cardId).getString("key"));
			byte[] rr = new byte[16];
			random.nextBytes(rr);
			synchronized (rrByCard) {
				rrByCard.put(cardId, rr);
			}
			answer.put("token1", HexUtil.toHexString(SealChip.encryptBlock(key, rc)));
			answer.put("rr", HexUtil.toHexString(rr));
		}
		return answer.toString();
	}

	private String verify(JSONObject request) throws Exception {
		String cardId = request.optString("card_id");
		JSONObject seal = seals.get(cardId);
		byte[] rr;
		synchronized (rrByCard) {
			rr = rrByCard.remove(cardId);
		}
		if (seal == null || rr == null) {
			return "";
		}
		JSONObject answer = new JSONObject().put("card_id", cardId).put("status_code", "00")
				.put("result", seal.optString("result", "0"));
		ByteArrayOutputStream lv = new ByteArrayOutputStream();
		for (String field : LV_FIELDS) {
			byte[] value = seal.optString(field, field.endsWith("Time") || field.equals("revision")
					? "0" : "").getBytes(StandardCharsets.UTF_8);
			lv.write(value.length);
			lv.write(value);
		}
		answer.put("seal_plain_data", HexUtil.toHexString(lv.toByteArray()));
		answer.put("pic_black_white", Base64.getEncoder().encodeToString(read(seal.getString("picture"))));

		byte[] key = HexUtil.fromHexString(seal.getString("key"));
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
		cipher.init(true, new KeyParameter(SealChip.encryptBlock(key, rr)));
		byte[] plain = answer.toString().getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[cipher.getOutputSize(plain.length)];
		int len = cipher.processBytes(plain, 0, plain.length, out, 0);
		len += cipher.doFinal(out, len);
		return URLEncoder.encode(Base64.getEncoder().encodeToString(Arrays.copyOf(out, len)), "UTF-8");
	}

	private String status(String cardId) {
		if (cardId.length() != 16 || hex(cardId) == null) {
			return "01";
		}
		return seals.containsKey(cardId) ? "00" : "99";
	}

	private static byte[] hex(String s) {
		try {
			return s.isEmpty() || s.length() % 2 != 0 ? null : HexUtil.fromHexString(s);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private static byte[] read(String name) throws IOException {
		try (InputStream in = SealServer.class.getResourceAsStream("/stubs/" + name)) {
			return readAll(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
