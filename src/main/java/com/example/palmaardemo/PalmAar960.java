/*
 * Logs the given value under an "Echo" tag and returns it unchanged.
 */
package com.example.palmaardemo;

import com.getcapacitor.Logger;

public class PalmAar960 {

    public String echo(String value) {
        Logger.info("Echo", value);
        return value;
    }
}
