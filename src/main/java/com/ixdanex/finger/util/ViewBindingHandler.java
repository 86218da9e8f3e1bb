/*
 * Binds TextViews found in an Activity or a Dialog to String properties of a plain object, copying
 * values both ways through reflection. bind records each view with its property name. setViewTxs
 * calls the matching getters to fill every view, and getViewTxs writes each view's text back
 * through the matching setters.
 */
package com.ixdanex.finger.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewBindingHandler {
	private Activity activity;
	private Dialog dlg;
	private List<ViewBinding> binds;

	public ViewBindingHandler(Activity activity) {
		this.activity = activity;
		binds = new ArrayList<ViewBinding>();
	}

	public ViewBindingHandler(Dialog dlg) {
		this.dlg = dlg;
		binds = new ArrayList<ViewBinding>();
	}

	private TextView findTextView(int id) {
		// Uses the Activity when one was given, otherwise the Dialog; each constructor sets only
		// one of them.
		return activity != null ? (TextView) activity.findViewById(id) : (TextView) dlg.findViewById(id);
	}

	public TextView bind(int id, String property) {
		TextView txView = findTextView(id);
		ViewBinding binding = new ViewBinding();
		binding.setProperty(property);
		binding.setTxView(txView);
		binds.add(binding);
		return txView;
	}

	public void setViewTxs(Object obj) {
		for (ViewBinding binding : binds) {
			String tx = readTx(obj, binding.getProperty());
			binding.getTxView().setText(tx);
		}
	}

	public <T> T getViewTxs(T obj) {
		for (ViewBinding binding : binds) {
			CharSequence seq = binding.getTxView().getText();
			// Empty text is written as null rather than as an empty string.
			String s = StringUtil.isNullOrEmpty(seq) ? null : seq.toString();
			writeTx(obj, binding.getProperty(), s);
		}
		return obj;
	}

	private String formatPropertyMethod(String property, boolean isGet) {
		StringBuilder builder = new StringBuilder();
		if (isGet) {
			builder.append("get");
		} else {
			builder.append("set");
		}
		// Builds the accessor name, so "name" becomes getName or setName; an empty property throws
		// StringIndexOutOfBoundsException.
		builder.append(Character.toUpperCase(property.charAt(0)));
		builder.append(property.substring(1));
		return builder.toString();
	}

	private String readTx(Object obj, String property) {
		if (obj == null) {
			return null;
		}

		String tx = null;
		String method_name = formatPropertyMethod(property, true);
		try {
			Method method = obj.getClass().getMethod(method_name);
			tx = (String) method.invoke(obj);
		} catch (Exception e) {
			// A missing public getter, a non-String result or a failing call all surface as an
			// unchecked RuntimeException.
			throw new RuntimeException(e);
		}

		return tx;
	}

	private void writeTx(Object obj, String property, String value) {
		if (obj == null) {
			return;
		}

		String method_name = formatPropertyMethod(property, false);
		try {
			Method method = obj.getClass().getMethod(method_name, String.class);
			method.invoke(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
