package com.lorbelor.Standalone;

/** Hands out the one JXPalmApi of the process. */
public class JXPalmStandaloneTool {
    private static final JXPalmApi PALM = new JXPalmApi();

    public static JXPalmApi getPalmInstance() {
        return PALM;
    }
}
