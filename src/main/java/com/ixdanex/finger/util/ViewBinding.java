/*
 * Pairs a TextView with the name of a String property; ViewBindingHandler fills and reads these
 * pairs through reflection.
 */
package com.ixdanex.finger.util;

import android.widget.TextView;

public class ViewBinding {
	private TextView txView;
	private String property;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public TextView getTxView() {
		return txView;
	}

	public void setTxView(TextView txView) {
		this.txView = txView;
	}

}
