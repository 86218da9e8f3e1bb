// Stand-in for the GreenBit scanner API's scannable-object codes.
package com.greenbit.gbmsapi;

public class GBMSAPIJavaWrapperDefinesScannableObjects {
    public static final int GBMSAPI_SO_ROLL_LEFT_THUMB = 1;
}
