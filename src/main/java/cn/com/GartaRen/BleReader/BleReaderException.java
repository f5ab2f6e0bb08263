package cn.com.GartaRen.BleReader;

/**
 * This exception class is used to handle the protocol level errors.
 * 
 */
public class BleReaderException extends Exception {
	private int errorCode = 0;
	private String s;

	public BleReaderException() {
	}

	// Communication state code description
	public BleReaderException(int httpCode) {
		errorCode = httpCode;
		switch (errorCode) {
		case -101:
			s = "等待超时";
			break;
		case -120:
			s = "设备未连接";
			break;
		case -102:
			s = "发送的数据量太大！";
			break;
		case -104:
			s = "写入数据出错！";
			break;
		case -103:
			s = "没有收到数据！";
			break;
		case -105:
			s = "接收到的帧数据小于2";
			break;
		case -110:
			s = "LRC验证失败";
			break;
		case -111:
			s = "工作模式错误";
			break;
		case -113:
			s = "通讯状态码错误";
			break;
		case -109:
			s = "数据长度不符合规范";
			break;
		case -107:
			s = "总数错误";
			break;
		case -106:
			s = "丢帧";
			break;
		case -108:
			s = "后续帧的帧头与第一帧不同！";
			break;
		case -117:
			s = "卡状态发生改变";
			break;
		case -118:
			s = "BTC SSC Error";
			break;
		case -112:
			s = "SSC验证失败";
			break;
		case -115:
			s = "认证数据为空";
			break;
		case -114:
			s = "响应数据长度错误";
			break;
		case -116:
			s = "接收的APDU数据长度错误";
			break;
		case -119:
			s = "验证PIN码失败";
			break;
		default:
			s = "异常错误:" + String.valueOf(errorCode);

			break;
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return s;
	}
}
