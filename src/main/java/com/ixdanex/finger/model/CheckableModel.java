/*
 * Pairs any value with a checked flag so each item in a list can carry its own selection state,
 * and offers a static filter that keeps only the items with a given flag.
 */
package com.ixdanex.finger.model;

import java.util.ArrayList;
import java.util.List;

public class CheckableModel<T> {
    private T model;
    private boolean isChecked;

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public CheckableModel() {
    }

    public CheckableModel(T model, boolean isChecked) {
        this.model = model;
        this.isChecked = isChecked;
    }

    /**
     * 从CheckableModel的列表中，过滤出选中状态与checked相同的
     *
     * @param src_lst 源列表
     * @param checked 要保留的选中状态
     * @return 过滤后的新列表
     */
    public static <T> List<CheckableModel<T>> filter(List<CheckableModel<T>> src_lst, boolean checked) {
        // Builds a new list in source order but shares the wrapped items, so changing an item
        // through one list shows in the other; an empty source gives an empty result.
        List<CheckableModel<T>> result = new ArrayList<>();
        for (CheckableModel<T> model : src_lst) {
            if (model.isChecked() == checked)
                result.add(model);
        }
        return result;
    }
}
