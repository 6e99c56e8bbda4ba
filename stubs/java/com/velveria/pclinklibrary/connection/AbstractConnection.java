package com.velveria.pclinklibrary.connection;

/**
 * Stand-in for the common base of the PCLink meter library's connections (Bluetooth and PL2303),
 * so that a meter takes either: the transmission settings and the frame exchange a meter uses.
 */
public abstract class AbstractConnection {
	protected int txOneByteDelayInMillis;
	protected int txCommandDelayInMillis;
	protected int rxTimeoutInMillis = 5000;
	protected int retryTimes = 3;

	public void setTxOneByteDelayInMillis(int millis) {
		txOneByteDelayInMillis = millis;
	}

	public void setTxCommandDelayInMillis(int millis) {
		txCommandDelayInMillis = millis;
	}

	public void setRxTimeoutInMillis(int millis) {
		rxTimeoutInMillis = millis;
	}

	public void setRetryTimes(int times) {
		retryTimes = times;
	}

	/** Sends one command frame and returns the meter's answer frame. */
	public abstract int[] sendAndReceive(int[] tx);

	/** Sends one command frame that gets no answer. */
	public abstract void send(int[] tx);
}
