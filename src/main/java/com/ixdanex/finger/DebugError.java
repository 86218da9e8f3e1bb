/*
 * Unchecked exception that only passes its detail message to RuntimeException.
 */
package com.ixdanex.finger;

public class DebugError extends RuntimeException
{
    private static final long serialVersionUID = 3093679231254905630L;

    public DebugError(String detailMessage)
    {
        super(detailMessage);
    }
    
}
