/*
 * Reads the backend's BackendInfo record; getDbVersion gives 0 when dbVersion is unset, as Parse's
 * getInt does.
 */
package com.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * The backend's description; its dbVersion tells which clients it still supports.
 */
@ParseClassName("BackendInfo")
public class BackendInfo extends ParseObject {

    public int getDbVersion() {
        return getInt("dbVersion");
    }
}
