/*
 * Appends a plain-text trail of bind and unbind events to operationLog.txt in the app's files
 * directory. A single shared instance is built from the application context on the first
 * getInstance call. It formats each event and passes it to writeLog, which appends the message, a
 * timestamp, an optional serial-number line and a line terminator. Success events and unbind
 * requests also dump every account from AccountDao, ending with a serial-number line. App start,
 * bind requests and failures carry the serial number directly.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;

import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 测试用 - 记录绑定、解绑操作日志到本地文件
 * 
 */
public class OperationLogger {
	private static OperationLogger instance;

	private static final Logger LOGGER = Logger.getLogger(OperationLogger.class
			.getCanonicalName());
	/**
	 * Begins with a slash because it is appended straight onto the files-directory path.
	 */
	private static final String LOG_FILE_NAME = "/operationLog.txt";

	private final SimpleDateFormat dateFormat;
	private Context context;
	private File logFile;
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private volatile boolean enabled = true;

	private OperationLogger(Context context) {
		final String filePath = context.getFilesDir().getAbsolutePath() + LOG_FILE_NAME;

		LOGGER.debug("filePath=" + filePath);

		logFile = new File(filePath);
		dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
		this.context = context;
	}

	public static synchronized OperationLogger getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton never holds an activity; later
			// calls ignore their context argument.
			instance = new OperationLogger(context.getApplicationContext());
		}
		return instance;
	}

	public void logAppStart() {
		if (enabled) {
			writeLogWithSn("logAppStart :");
		}
	}

	public void logBindRequest(String userName, String fragmentName) {
		if (enabled) {
		
			writeLogWithSn("logBindRequest- userName:[" + userName + "]"
					+ "fragmentName:" + fragmentName);
		}
	}

	public void logBindServerSuccess(String username, String authToken) {
		if (enabled) {
			// The token goes through StringUtils.maskSecret, so a 12-character token
			// "abcdefghijkl" is logged as "abcd****kl".
			writeLog("logBindServerSuccess - userName:[" + username + "]"
					+ "  result:" + StringUtils.maskSecret(authToken), false);
			logCurrentAccountList();
		}
	}

	public void logBindSuccess(String userName) {
		if (enabled) {

			writeLog("logBindSuccess  - userName:[" + userName + "]", false);
			logCurrentAccountList();
		}

	}

	public void logBindFailed(String userName, String errorMessage) {
		if (enabled) {
			writeLogWithSn("logBindFailed- userName:[" + userName
					+ "]" + "  result:" + errorMessage);
		}

	}

	/**
	 * Writes a start line, one line per account using Account.toString, and an end line with the
	 * serial number; with no accounts only the two markers appear.
	 */
	private void logCurrentAccountList() {
		if (enabled) {
			AccountDao accountDao = new AccountDao(context);
			List<Account> list = accountDao.queryAll();
			writeLog("logCurrentAccoutList-  start:", false);
			for (Account ac : list) {
				writeLog("account:" + ac.toString(), false);
			}
			writeLogWithSn("logCurrentAccoutList-   end");
		}
	}

	public void logUnbindRequest(String userName, String fragmentName) {
		if (enabled) {
			writeLog("logUnbindRequest  - userName:" + userName
					+ ";fragmentName:" + fragmentName, false);
			logCurrentAccountList();
		}

	}

	public void logUnbindServerSuccess(String username, String result) {
		if (enabled) {
			writeLog("logUnbindServerSuccess  - userName:" + username
					+ "; result:" + result, false);
			logCurrentAccountList();
		}

	}

	public void logUnbindSuccess(String userName) {
		if (enabled) {
			writeLog(" logUnbindSuccess  --  userName:" + userName, false);
			logCurrentAccountList();
		}

	}

	public void logUnbindFailed(String userName, String result) {
		if (enabled) {
			writeLogWithSn("logUnbindFailed  --  userName:" + userName
					+ ";result:" + result);
		}
	}

	/**
	 * 写入一条日志，addSn 为 true 时带上序列号
	 * 
	 * @param log
	 */
	private void writeLog(String log, boolean addSn) {
		// The timestamp goes after the message, in brackets, to the second.
		log += "[" + dateFormat.format(new Date()) + "]";

		try {
			FileOutputStream fos = null;
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			// The file is opened in append mode for each entry, so earlier entries are kept.
			fos = new FileOutputStream(logFile, true);
			fos.write(log.getBytes("utf-8"));

			if (addSn) {
				fos.write(("---------------------------------sn="
						+ TokenStorage.getSerialNumber(context) + "-----------------------").getBytes());
			}

			fos.write("\n\r".getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 每条日志带上序列号
	 * 
	 * @param log
	 */
	public void writeLogWithSn(String log) {
		writeLog(log, true);
	}

}
