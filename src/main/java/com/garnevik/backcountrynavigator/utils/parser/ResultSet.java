/*
 * Common type for parsed records; getType() tells which Const.DATA_TYPE a record holds.
 */
package com.garnevik.backcountrynavigator.utils.parser;

import com.garnevik.backcountrynavigator.utils.Const;

public interface ResultSet {
    Const.DATA_TYPE getType();
}
