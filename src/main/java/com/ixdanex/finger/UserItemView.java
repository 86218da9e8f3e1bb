/*
 * Card view for one user in a list. It inflates ctrl_user_item into itself and exposes setters for
 * the name, sex, birthday, creation date and checkbox. It swaps its background to match a border
 * colour and holds the UserItem it shows, so callers can map a view back to its data.
 */
package com.ixdanex.finger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdanex.finger.model.UserItem;

public class UserItemView extends FrameLayout {

	// 边框颜色
	public enum BorderColor {
		RED, GREEN, YELLOW
	}

	private BorderColor bColor = BorderColor.RED; // 默认边框为红色
	private View innerView; // 整个的item view
	private TextView name; // 名字
	private TextView sex; // 性别
	private TextView birthday; // 生日
	private TextView createdate; // 创建日期
	private CheckBox checkBox; // 对应的checkbox
	private UserItem userItem; // 关联的useritem

	public UserItemView(Context context) {
		super(context);
		
		// With a non-null root, inflate attaches the layout and returns the root, so innerView is
		// this view itself.
		innerView = LayoutInflater.from(context).inflate(
				R.layout.ctrl_user_item, this);
		
		name = (TextView) innerView.findViewById(R.id.useritem_name);
		sex = (TextView) innerView.findViewById(R.id.useritem_sex);
		birthday = (TextView) innerView.findViewById(R.id.useritem_birthday);
		createdate = (TextView) innerView.findViewById(R.id.useritem_createday);
		checkBox = (CheckBox) innerView.findViewById(R.id.useritem_check);
	}

	public void setBColor(BorderColor color) {
		bColor = color;
		// bColor starts as RED, but no background is applied until this is first called, since the
		// constructor sets none.
		switch (bColor) {
		case RED:
			innerView.setBackgroundResource(R.drawable.useritem_red_bg);
			break;
		case GREEN:
			innerView.setBackgroundResource(R.drawable.useritem_green_bg);
			break;
		case YELLOW:
			innerView.setBackgroundResource(R.drawable.useritem_yellow_bg);
			break;
		}
	}

	public BorderColor getBColor() {
		return bColor;
	}

	public void setName(String _name) {
		name.setText(_name);
	}

	public void setSex(String _sex) {
		sex.setText(_sex);
	}

	public void setBirthday(String _birthday) {
		birthday.setText(_birthday);
	}

	public void setCreateDate(String _date) {
		createdate.setText(_date);
	}

	/**
	 * 控制CheckBox可见性
	 */
	public void setCheckBoxVisibility(int visibility) {
		// Takes a View visibility constant such as View.VISIBLE or View.GONE.
		checkBox.setVisibility(visibility);
	}

	/**
	 * 设置CheckBox状态
	 */
	public void setCheckBoxChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	/**
	 * 获取CheckBox状态
	 */
	public boolean isCheckBoxChecked() {
		return checkBox.isChecked();
	}

	/**
	 * 关联UserItem
	 */
	public void setRefUserItem(UserItem _userItem) {
		// Only stored here; this view reads nothing from the item, and callers use it to find the
		// data behind a row.
		userItem = _userItem;
	}

	public UserItem getRefUserItem() {
		return userItem;
	}
}
