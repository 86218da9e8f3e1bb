/*
 * Binds a list of checkable user items to list rows, each shown as a UserItemView. Setting the
 * list or the checkbox visibility stores it and calls notifyDataSetChanged, so the list redraws
 * every row from this state. Each row copies the user's fields, the shared visibility and the
 * item's checked flag, then picks a border colour from the valid finger count.
 */
package com.ixdanex.finger.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixdanex.finger.UserItemView;
import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.UserItem;

import java.util.List;

public class UserAdapter extends BaseAdapter {
    private List<CheckableModel<UserItem>> userItems;
    /**
     * Applies to every row at once; rows start with the checkbox hidden until
     * setCheckBoxVisibility changes it.
     */
    private int visibility=View.INVISIBLE;

    public UserAdapter(){
        userItems=null;
    }
    public void setCheckBoxVisibility(int visibility){
        this.visibility=visibility;
        notifyDataSetChanged();
    }

    public void setUserItems(List<CheckableModel<UserItem>> userItems) {
        this.userItems = userItems;
        notifyDataSetChanged();
    }

    public List<CheckableModel<UserItem>> getUserItems() {
        return userItems;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list never asks getView for a position in a
        // missing list.
        return userItems!=null?userItems.size():0;
    }

    @Override
    public Object getItem(int position) {
        return userItems!=null?userItems.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and cast without a check, so this adapter assumes every
        // convertView it receives is a UserItemView it created.
        if (convertView == null) {
            convertView = new UserItemView(parent.getContext());
        }
        UserItemView view=(UserItemView)convertView;
        CheckableModel<UserItem> tmp=(CheckableModel<UserItem>)getItem(position);
        UserItem userItem=tmp.getModel();
        view.setRefUserItem(userItem);
        view.setName(userItem.getName());
        view.setSex(userItem.getSex());
        view.setBirthday(userItem.getBirthday());
        view.setCreateDate(userItem.getCreatedate());
        view.setCheckBoxVisibility(visibility);
        // Visibility and checked state are set on every bind because a recycled view still holds
        // the previous row's values.
        view.setCheckBoxChecked(tmp.isChecked());
        // border colour reflects how many of the ten fingers are valid
        if(userItem.getValid_finger_count()==0){
            view.setBColor(UserItemView.BorderColor.RED);
        }else if(userItem.getValid_finger_count()==10){
            view.setBColor(UserItemView.BorderColor.GREEN);
        }else{
            // Any count other than 0 or 10 lands here; for example, 3 valid fingers fails both
            // tests and gives yellow.
            view.setBColor(UserItemView.BorderColor.YELLOW);
        }
        return convertView;
    }
}
