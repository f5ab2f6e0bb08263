/*
 * Carries a negative error code from the reader protocol and maps it once, in the constructor, to
 * a fixed message that getMessage returns instead of any superclass message.
 */
package cn.com.GartaRen.BleReader;

/**
 * This exception class is used to handle the protocol level errors.
 * 
 */
public class BleReaderException extends Exception {
	private int errorCode = 0;
	private String message;

	/**
	 * Leaves errorCode at 0 and message null, so getMessage returns null.
	 */
	public BleReaderException() {
	}

	// Communication state code description
	public BleReaderException(int errorCode) {
		this.errorCode = errorCode;
		// Every code from -101 through -120 has its own fixed text; any other code, such as -200,
		// falls to the default, which appends the number to a generic prefix.
		switch (errorCode) {
		case -101:
			message = "等待超时";
			break;
		case -120:
			message = "设备未连接";
			break;
		case -102:
			message = "发送的数据量太大！";
			break;
		case -104:
			message = "写入数据出错！";
			break;
		case -103:
			message = "没有收到数据！";
			break;
		case -105:
			message = "接收到的帧数据小于2";
			break;
		case -110:
			message = "LRC验证失败";
			break;
		case -111:
			message = "工作模式错误";
			break;
		case -113:
			message = "通讯状态码错误";
			break;
		case -109:
			message = "数据长度不符合规范";
			break;
		case -107:
			message = "总数错误";
			break;
		case -106:
			message = "丢帧";
			break;
		case -108:
			message = "后续帧的帧头与第一帧不同！";
			break;
		case -117:
			message = "卡状态发生改变";
			break;
		case -118:
			message = "BTC SSC Error";
			break;
		case -112:
			message = "SSC验证失败";
			break;
		case -115:
			message = "认证数据为空";
			break;
		case -114:
			message = "响应数据长度错误";
			break;
		case -116:
			message = "接收的APDU数据长度错误";
			break;
		case -119:
			message = "验证PIN码失败";
			break;
		default:
			message = "异常错误:" + String.valueOf(errorCode);

			break;
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns only the field set by the constructor.
	 */
	@Override
	public String getMessage() {
		return message;
	}
}
