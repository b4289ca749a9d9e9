/*
 * Each call returns a new random UUID (type 4) as its 36-character hyphenated string.
 */
package com.mivavel.appclient.util;

import java.util.UUID;

public class TomatoUUID {
    public String getID() {
        return UUID.randomUUID().toString();
    }
}
