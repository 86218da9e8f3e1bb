/*
 * Recomputes a fingerprint record's validCount in place by counting the path slots that
 * StringUtil.isNullOrEmpty does not flag.
 */
package com.ixdanex.finger.model.adjuster;

import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.util.StringUtil;

public class UserFpAdjuster {

    public static UserFp adjust(UserFp userFp) {

        int valid_count = 0;
        // For example, with only path_0 and path_3 set the count is 2.
        for (int i = 0; i < 8; ++i)
            if (!StringUtil.isNullOrEmpty(userFp.getPath(i)))
                valid_count++;

        userFp.setValidCount(valid_count);

        return userFp;
    }
}
