/*
 * Sets a palm record's validCount to the number of its eight path slots that
 * StringUtil.isNullOrEmpty rejects, changing the record in place and returning it.
 */
package com.ixdanex.finger.model.adjuster;

import com.ixdanex.finger.model.UserHandprint;
import com.ixdanex.finger.util.StringUtil;

public class UserHandprintAdjuster {

    public static UserHandprint adjust(UserHandprint userHandprint) {

        int valid_count = 0;
        for (int i = 0; i < 8; ++i)
            if (!StringUtil.isNullOrEmpty(userHandprint.getPath(i)))
                valid_count++;

        userHandprint.setValidCount(valid_count);

        return userHandprint;
    }
}
