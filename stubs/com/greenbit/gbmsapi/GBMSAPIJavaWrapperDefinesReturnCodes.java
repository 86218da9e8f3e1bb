// Stand-in for the GreenBit scanner API's return codes.
package com.greenbit.gbmsapi;

public class GBMSAPIJavaWrapperDefinesReturnCodes {
    public static final int GBMSAPI_ERROR_CODE_NO_ERROR = 0;
}
