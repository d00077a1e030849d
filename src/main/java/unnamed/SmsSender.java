/*
 * Sends one text message at a time on a background thread. send stores the number and text, sets
 * pending and wakes the worker. run waits on the same monitor, strips an international prefix and
 * builds the address from the scheme and number. It then sends, reports the outcome to the
 * optional GameScreen callback and clears pending. setScheme supplies the address prefix, so it
 * must be called before the first send.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import game.GameScreen;

/**
 * 短信发送实现
 */
public final class SmsSender implements Runnable {

	private GameScreen callback = null; // 回调函数对象
	private String phoneNumber; // 手机号码
	private String content; // 短信内容
	private String scheme; // 协议
	private String port; // 端口号
	private boolean pending = false; // 正在发送短信
	private Thread worker = null; // 线程

	/**
	 * 构造函数
	 * 
	 * @throws ClassNotFoundException
	 */
	public SmsSender() throws ClassNotFoundException {
		// Throws ClassNotFoundException when the messaging API is absent, so construction fails
		// before any worker thread starts.
		Class.forName("javax.wireless.messaging.Message"); // 加载短信发送类
		this.callback = null;
		if (this.worker == null) {
			this.worker = new Thread(this);
			this.worker.start(); // 启动线程
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param callback
	 * @throws ClassNotFoundException
	 */
	public SmsSender(GameScreen callback) throws ClassNotFoundException {
		Class.forName("javax.wireless.messaging.Message");
		this.callback = callback;
		if (this.worker == null) {
			this.worker = new Thread(this);
			this.worker.start();
		}
	}

	/**
	 * 设置短信发送协议
	 * 
	 * @param scheme
	 */
	public final synchronized void setScheme(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * 发送短信
	 * 
	 * @param phoneNumber
	 *            手机号
	 * @param content
	 *            短信内容
	 * @param port
	 *            端口号（未使用）
	 * @return true 已接受
	 */
	public final synchronized boolean send(String phoneNumber, String content,
			String port) {
		// Only one message can wait at a time: while one is queued or being sent, the call is
		// refused and returns false.
		if (this.pending == false) {

			this.phoneNumber = phoneNumber;
			this.content = content;
			pending = true;
			this.port = null;
			notify();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 线程处理方法
	 */
	public final void run() {

		for (;;) {

			// The whole send runs while this monitor is held, so a concurrent send() call blocks
			// until the worker finishes and clears pending.
			synchronized (this) {
				if (pending == false) {
					try {
						wait();
					} catch (Exception e) {
					}
				}

				String to = null;
				String phoneNumberStr = null;
				int strlen = phoneNumber.length();

				// 去掉国际区号前缀
				if (strlen >= 3 && "+86".equals(phoneNumber.substring(0, 3))) {
					phoneNumberStr = phoneNumber.substring(3);
				} else if (strlen >= 1 && "+".equals(phoneNumber.substring(0, 1))) {
					phoneNumberStr = phoneNumber.substring(1);
				} else {
					phoneNumberStr = phoneNumber;
				}

				MessageConnection mc = null;
				try {

					if (port != null) {
						to = scheme + phoneNumberStr + ":" + port;
					} else {
						to = scheme + phoneNumberStr;
					}
					boolean sent = false;
					try {
						// 打开一个连接
						mc = (MessageConnection) Connector.open(to);
						TextMessage tmsg = (TextMessage) mc
								.newMessage(MessageConnection.TEXT_MESSAGE);
						tmsg.setAddress(to);
						// 设置短信文本
						tmsg.setPayloadText(content);
						mc.send(tmsg);
						sent = true;
					} catch (Exception e) {
						System.out.println(e.getMessage()); // 显示错误信息
					} finally {
						// 关闭连接
						if (mc != null)
							mc.close();
						// Runs in the finally block, so the callback hears of failures too, with
						// sent still false when opening or sending threw.
						if (callback != null) {
							callback.onSmsResult(phoneNumberStr, content, sent);
						}
					}
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
				} catch (Exception e) {
					System.out.println(e.getMessage());
				} finally {
					// Cleared on every path, so the next send() call is accepted.
					pending = false;
				}

			}
		}
	}

}
